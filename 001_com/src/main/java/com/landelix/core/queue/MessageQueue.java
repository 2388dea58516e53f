/*
 * Contract for a named queue that sends and receives either raw strings or Message objects,
 * acknowledges them, and exposes its channel and full name.
 */
package com.landelix.core.queue;

public interface MessageQueue {
    public String getName();
    public int getSize() throws Exception;
    public boolean put(String msg) throws Exception;
    public String get() throws Exception;
    public void ack() throws Exception;
    public boolean putMessage(Message msg) throws Exception;
    public Message getMessage() throws Exception;
    public void ack(Message msg) throws Exception;
    public void setLogMessages(boolean m);
    public void close();
    public QueueServerChannel getChannel() throws Exception;
    public String getFullName();
}
