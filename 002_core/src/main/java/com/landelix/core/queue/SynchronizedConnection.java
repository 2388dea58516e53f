package com.landelix.core.queue;

import com.landelix.core.queue.rabbitmq.MQConnection;
import com.landelix.core.queue.rabbitmq.MQMessageQueue;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

/**
 * Synchronized locking queue connection, doesn't provide any details of
 * how things might actually be synchronized, but enforces that any
 * synchronized operations are restricted to threading to one at a time
 * via a lock held by the connection.
 */
public class SynchronizedConnection extends MQConnection {
	private final Object msgQueueSyncLock = new Object();

	public SynchronizedConnection(String queueHosts) throws Exception {
		super(queueHosts);
	}

	// -----------------------------------------------------------------------
	// Connection Methods
	// All of the methods that had to be overridden for this synchronized
	// connection so that it can enforce a lock on the connection object
	// across all operations.  More specifically across all Channel and
	// MessageQueue operations.
	// -----------------------------------------------------------------------

	@Override
	public void reset() throws Exception {
		synchronized (this.msgQueueSyncLock) {
			super.reset();
		}
	}

	@Override
	public Channel getChannel() throws Exception {
		Channel ch = null;
		synchronized(this.msgQueueSyncLock) {
			ch = super.getChannel();
		}
		return ch;
	}

	@Override
	public AMQP.BasicProperties getMessageProperties() {
		AMQP.BasicProperties ret = null;
		synchronized(this.msgQueueSyncLock) {
			ret = super.getMessageProperties();
		}
		return ret;
	}

	/**
	 * The lock is reentrant, so taking it here and again in getQueue(name, create) cannot
	 * deadlock.
	 */
	@Override
	public MessageQueue getQueue(String name) throws Exception {
		MessageQueue ret = null;
		synchronized(this.msgQueueSyncLock) {
			ret = this.getQueue(name, false);
		}
		return ret;
	}

	/**
	 * Queues from this connection are always requested as durable.
	 */
	public MessageQueue getQueue(String name, boolean create) throws Exception {

		MessageQueue mq = null;
		synchronized(this.msgQueueSyncLock) {
			mq = super.getQueue(name, create, true);
		}
		return mq;
	}

	/**
	 * Gets the named durable queue, asking for it to be created.
	 */
	@Override
	public MessageQueue createQueue(String name) throws Exception {
		MessageQueue ret = null;
		synchronized(this.msgQueueSyncLock) {
			ret = this.getQueue(name, true);
		}
		return ret;
	}

	@Override
	public void setEnvironment(String environment) {
		synchronized(this.msgQueueSyncLock) {
			super.setEnvironment(environment);
		}
	}

	@Override
	public void purge(String queueName) throws Exception {
		synchronized(this.msgQueueSyncLock) {
			super.purge(queueName);
		}
	}

	@Override
	public void delete(String queueName) throws Exception {
		synchronized(this.msgQueueSyncLock) {
			super.delete(queueName);
		}
	}

	@Override
	public void bind(String queueName, String exchange, String route) throws Exception {
		synchronized(this.msgQueueSyncLock) {
			super.bind(queueName, exchange, route);
		}
	}

	/**
	 * Closes the connection.  The MQConnection implements this interface.
	 * Implementors of this method should clean up any resources associated
	 * with this connection.
	 */
	@Override
	public void close() {
		synchronized(this.msgQueueSyncLock) {
			super.close();
		}
	}

	/**
	 * This method is used in the parent class to create a MQMessageQueue
	 * object.  In order to implement the synchronized locking for the
	 * connection within the MessageQueue object, we need to override this
	 * method and return operations ourselves.
	 */
	@Override
	public MQMessageQueue newNamedMessageQueue(String name) {
		return new SynchronizedMessageQueue(this, name);
	}
}
