/*
 * Callback contract: setupQueue chooses a queue on a channel, and processMessage handles a message
 * body, returning a boolean.
 */
package com.landelix.core.queue;

public interface QueueReader {
    public MessageQueue setupQueue(QueueServerChannel channel) throws Exception;
    public boolean processMessage(QueueServerChannel channel, String message) throws Exception;
}
