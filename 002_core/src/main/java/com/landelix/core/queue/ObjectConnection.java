/*
 * A connection whose queues carry objects as JSON: every queue it hands out is an
 * ObjectMessageQueue built with the class given to the constructor, so getObject on any of them
 * parses into that class.
 */
package com.landelix.core.queue;

import com.landelix.core.queue.rabbitmq.MQConnection;

public class ObjectConnection<T> extends MQConnection {
	
	private Class queueClass;
	
	public ObjectConnection(String hosts, Class c) throws Exception {
		super(hosts);
		this.queueClass = c;
	}

	/* (non-Javadoc)
	 * @see com.landelix.core.queue.rabbitmq.MQConnection#getQueue(java.lang.String)
	 */
	@Override
	public MessageQueue getQueue(String name) throws Exception {
		return this.getQueue(name, false, false);
	}

	/* (non-Javadoc)
	 * @see com.landelix.core.queue.rabbitmq.MQConnection#getQueue(java.lang.String, boolean, boolean)
	 */
	@Override
	public MessageQueue getQueue(String name, boolean create, boolean durable) throws Exception {
		// create is handed to the ObjectMessageQueue constructor, while durable is not used here.
		return new ObjectMessageQueue(this, name, create, this.queueClass);
	}

	/* (non-Javadoc)
	 * @see com.landelix.core.queue.rabbitmq.MQConnection#createQueue(java.lang.String)
	 */
	@Override
	public MessageQueue createQueue(String name) throws Exception {
		return this.getQueue(name, true, false);
	}

}
