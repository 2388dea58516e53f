/*
 * A queue message carrying a body, an id, a timestamp and an optional owning queue. Every
 * constructor goes through the four-argument init, which fills in a random UUID when no id is
 * given and the current time when the timestamp is 0. ack() forwards to the owning queue.
 */
package com.landelix.core.queue;

import java.util.UUID;

public class Message {
    private MessageQueue messageQueue;
    private String guid;
    private String body;
    private long timestamp;

    protected Message() {
        init(null, null, null, 0);
    }

    public Message(String message) {
        init(message);
    }

    public Message(MessageQueue mq, String id, String message, long ts) {
        init(mq, id, message, ts);
    }

    protected void init(String message) {
        init(null, null, message, 0);
    }

    protected void init(MessageQueue mq, String id, String message, long ts) {
        messageQueue = mq;
        guid = id;
        body = message;
        timestamp = ts;
        if ( guid == null ) { guid = UUID.randomUUID().toString(); }
        // A timestamp of 0 means "not given", so a real timestamp of 0 cannot be kept.
        if ( ts == 0 ) { timestamp = System.currentTimeMillis(); }
    }

    public void setBody(String msg) { body = msg; }
    public String getGuid() { return guid; }
    public String getBody() { return body; }
    public long getTimestamp() { return timestamp; }
    public MessageQueue getMessageQueue() { return messageQueue; }
    public void setMessageQueue(MessageQueue messageQueue) { this.messageQueue = messageQueue; }

    /**
     * A message with no queue set acknowledges nothing and returns silently.
     */
    public void ack() throws Exception {
        if ( messageQueue != null ) {
            messageQueue.ack(this);
        }
    }

    @Override
    public String toString() {
        // Returns the body as is, which may be null.
        return body;
    }
}
