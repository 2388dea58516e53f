/*
 * Adds typed put and get on top of a text queue. putObject turns an object into JSON through
 * ObjectMessage and puts that body, and getObject takes the next body and parses it into the class
 * given at construction.
 */
package com.landelix.core.queue;

import com.landelix.core.queue.rabbitmq.MQMessageQueue;
import com.landelix.core.util.Log;

public class ObjectMessageQueue<T> extends MQMessageQueue {
	private static final Log LOG = new Log();
	
	private Class queueClass = null;
	
	
	public ObjectMessageQueue(QueueServerConnection conn, String name, Class c) {
		super(conn, name);
		this.queueClass = c;
	}

	public ObjectMessageQueue(QueueServerConnection conn, String name, boolean create, Class c) {
		super(conn, name);
		// Only logs a warning with the current stack trace; no queue is created here.
		if (create) {
			LOG.warn("Create Queue Required: ", new Exception());
		}
		this.queueClass = c;
	}
	
	public boolean putObject(T object) throws Exception {
		boolean r = false;
		ObjectMessage jm = new ObjectMessage(object);
		jm.setMessageQueue(this);
		String msg = jm.getBody();
		r = this.put(msg);
		return r;
	}
	
	public T getObject() throws Exception {
		T o = null;
		String msg = this.get();
		if (msg != null) {
			ObjectMessage jm = new ObjectMessage(msg, this.queueClass);
			jm.setMessageQueue(this);
			o = (T) jm.getObject();
		}
		return o;
	}

}
