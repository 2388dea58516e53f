/*
 * Rhino context that aborts its script by throwing StoppedExecutionException from the
 * instruction-count callback, once stop() has been called or the running total passes 30,000,000;
 * reset() clears both so the context can run again.
 */
package com.landelix.core.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class StoppableContext extends Context {
    private int totalCount;
    /**
     * Volatile so a stop() from another thread is seen.
     */
    private volatile boolean stop;

    public StoppableContext(ContextFactory contextFactory) {
        super(contextFactory);
    }

    @Override
    protected void observeInstructionCount(int instructionCount) {
        totalCount += instructionCount;
        if (stop) {
            throw new StoppedExecutionException("Stop requested");
        }
        if (totalCount > 30000000) {
            throw new StoppedExecutionException("Too many instructions");
        }
    }

    public void stop() {
        this.stop = true;
    }

    public void reset() {
        this.totalCount = 0;
        this.stop = false;
    }

}
