/*
 * Contract for a consumer that is started with run(), which may throw InterruptedException, and
 * ended with stop().
 */
package com.landelix.core.queue;

public interface QueueConsumer {
    public void run() throws InterruptedException;
    public void stop();
}
