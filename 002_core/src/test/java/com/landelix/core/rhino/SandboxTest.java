package com.landelix.core.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.junit.Test;

public class SandboxTest {
    /** The caller's part: every context is a stoppable, interpreted one behind the class shutter. */
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            StoppableContext cx = new StoppableContext(this);
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            cx.setClassShutter(new CustomClassShutter());
            return cx;
        }
    };

    private static Object run(String source) {
        Context cx = FACTORY.enterContext();
        try {
            Scriptable scope = cx.initStandardObjects();
            return cx.evaluateString(scope, source, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void runawayLoopIsCutOff() {
        try {
            run("while (true) {}");
            fail();
        } catch (StoppedExecutionException e) {
            assertEquals("Too many instructions", e.getMessage());
        }
    }

    @Test
    public void stopEndsARunningScript() throws Exception {
        final AtomicReference<StoppableContext> running = new AtomicReference<StoppableContext>();
        final AtomicReference<String> ended = new AtomicReference<String>();
        Thread thread = new Thread(() -> {
            Context cx = FACTORY.enterContext();
            running.set((StoppableContext) cx);
            try {
                cx.evaluateString(cx.initStandardObjects(), "var i = 0; while (true) { i++; }", "script", 1, null);
            } catch (StoppedExecutionException e) {
                ended.set(e.getMessage());
            } finally {
                Context.exit();
            }
        });
        thread.start();
        while (running.get() == null) {
            Thread.sleep(5);
        }
        running.get().stop();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals("Stop requested", ended.get());
    }

    @Test
    public void shutterShowsJavaUtilAndHidesJavaIoProcessesAndReflection() {
        assertEquals(2, ((Number) run("var l = new java.util.ArrayList(); l.add('a'); l.add('b'); l.size()")).intValue());
        assertTrue(new CustomClassShutter().visibleToScripts("java.lang.String"));
        try {
            run("new java.io.File('/etc/passwd')");
            fail("java.io.File must not be reachable");
        } catch (RhinoException expected) {
            // the shutter hides the class, so the name is left as a package
            assertTrue(expected.getMessage(), expected.getMessage().contains("[JavaPackage java.io.File] is not a function"));
        }
        CustomClassShutter shutter = new CustomClassShutter();
        assertTrue(shutter.visibleToScripts("java.lang.RuntimeException"));
        assertFalse(shutter.visibleToScripts("java.lang.ProcessBuilder"));
        assertFalse(shutter.visibleToScripts("java.lang.reflect.Method"));
        try {
            run("java.lang.Runtime.getRuntime()");
            fail("java.lang.Runtime must not be reachable");
        } catch (RhinoException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("in object [JavaPackage java.lang.Runtime]"));
        }
    }
}
