/*
 * A queue message: a text body plus an id, a timestamp in milliseconds and the queue it belongs
 * to. Every constructor goes through init, which fills in a random UUID and the current time when
 * they are missing. ack hands the message back to its queue for acknowledgement.
 */
package com.landelix.core.queue;

import java.util.UUID;

public class Message {
	private MessageQueue messageQueue;
	private String guid;
	private String body;
	private long timestamp;
	
	protected Message() {
		init(null, null, null, 0l);
	}
	
	public Message(String message) {
		init(message);
	}
	
	public Message(MessageQueue mq, String guid, String body, long timestamp) {
		init(mq, guid, body, timestamp);
	}
	
	protected void init(String message) {
		init(null, null, message, 0l);
	}
	/**
	 * A null guid becomes a random UUID string and a timestamp of 0 becomes the current time, so a
	 * caller cannot keep either of those values; a null body or queue is stored as given.
	 */
	protected void init(MessageQueue mq, String guid, String body, long timestamp) {
		this.messageQueue = mq;
		this.guid = guid;
		this.body = body;
		this.timestamp = timestamp;
		
		// Fill in defaults
		if (this.guid == null) {
			this.guid = UUID.randomUUID().toString();
		}
		if (timestamp == 0l) {
			this.timestamp = System.currentTimeMillis();
		}
	}
	
	public void setBody(String message) {
		this.body = message;
	}
	
	public String getGuid() {
		return guid;
	}

	public String getBody() {
		return body;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the messageQueue
	 */
	public MessageQueue getMessageQueue() {
		return this.messageQueue;
	}

	/**
	 * @param messageQueue the messageQueue to set
	 */
	public void setMessageQueue(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}

	/**
	 * Returns false without any queue call when no queue is attached; otherwise the result is the
	 * queue's own ack(Message).
	 */
	public boolean ack() throws Exception {
		boolean r = false;
		if (this.messageQueue != null) {
			r = this.messageQueue.ack(this);
		}
		return r;
	}
	
	@Override
	public String toString() {
		return this.body;
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (this.messageQueue != null) {
				this.messageQueue = null;
			}
		} catch (Throwable t) {
			try {
				super.finalize();
			} catch (Throwable t1) { }
			return;
		}
		try {
			super.finalize();
		} catch (Throwable t) { }
	}
}
