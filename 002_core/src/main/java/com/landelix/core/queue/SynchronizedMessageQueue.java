/*
 * A MessageQueue whose operations each run under a lock held by the queue object, so threads
 * sharing the queue take turns on its size, put, get and ack calls.
 */
package com.landelix.core.queue;

import com.landelix.core.queue.rabbitmq.BaseMQConnection;
import com.landelix.core.queue.rabbitmq.MQMessageQueue;

public class SynchronizedMessageQueue extends MQMessageQueue implements MessageQueue {

	/**
	 * Held per instance, so separately created queues do not exclude each other.
	 */
	private final Object msgQueueSyncLock = new Object();

	public SynchronizedMessageQueue(BaseMQConnection mqConnection, String name) {
		super(mqConnection, name);
	}

	@Override
	public int getSize() throws Exception {
		int size = 0;
		synchronized(this.msgQueueSyncLock) {
			size = super.getSize();
		}
		return size;
	}

	@Override
	public boolean put(String msg) throws Exception {
		boolean ret = false;
		synchronized(this.msgQueueSyncLock) {
			ret = super.put(msg);
		}
		return ret;
	}

	/**
	 * Reads through getMessage and returns only the body, or null when no message is available.
	 */
	@Override
	public String get() throws Exception {
		String body = null;
		synchronized(this.msgQueueSyncLock) {
			Message msg = super.getMessage();
			if (msg != null) {
				body = msg.getBody();
			}
		}
		return body;
	}

	@Override
	public boolean ack() throws Exception {
		boolean ret = false;
		synchronized(this.msgQueueSyncLock) {
			ret = super.ack();
		}
		return ret;
	}

	@Override
	public boolean putMessage(Message msg) throws Exception {
		boolean ret = false;
		synchronized(this.msgQueueSyncLock) {
			ret = super.putMessage(msg);
		}
		return ret;
	}

	/**
	 * Points the returned message at this queue, so its ack() comes back through the locked
	 * ack(Message).
	 */
	@Override
	public Message getMessage() throws Exception {
		Message msg = null;
		synchronized(this.msgQueueSyncLock) {
			msg = super.getMessage();
			if (msg != null) {
				msg.setMessageQueue(this);
			}
		}
		return msg;
	}

	@Override
	public boolean ack(Message msg) throws Exception {
		boolean ret = false;
		synchronized(this.msgQueueSyncLock) {
			ret = super.ack(msg);
		}
		return ret;
	}
}
