/*
 * A connection to a RabbitMQ broker. It supplies AMQP channels and message properties and hands
 * out MessageQueue objects by name. It also binds, purges and deletes queues, and holds a retry
 * limit and an environment setting.
 */
package com.landelix.core.queue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

public interface QueueServerConnection {
	
	public void reset() throws Exception;

	public Channel getChannel() throws Exception;
	
	public Channel getOpenChannel() throws Exception;

	public AMQP.BasicProperties getMessageProperties();

	public MessageQueue getQueue(String name) throws Exception;

	public MessageQueue getQueue(String name, boolean create, boolean durable) throws Exception;
	
	public MessageQueue createQueue(String name) throws Exception;

	public void bind(String queueName, String exchange, String route) throws Exception;

	public void setEnvironment(String environment);

	public void purge(String queueName) throws Exception;

	public void delete(String queueName) throws Exception;

	public void setMaxRetries(int maxRetries);

	public int getMaxRetries();
	
	public void close();

}
