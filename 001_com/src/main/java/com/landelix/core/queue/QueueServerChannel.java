/*
 * Channel-level contract for getting, creating, purging and deleting named queues. getChannel
 * exposes the RabbitMQ client Channel underneath.
 */
package com.landelix.core.queue;

import com.rabbitmq.client.Channel;

public interface QueueServerChannel {
    public MessageQueue getQueue(String queueName) throws Exception;
    public MessageQueue getQueue(String queueName, boolean acknowledgements) throws Exception;
    public MessageQueue createQueue(String queueName) throws Exception;
    public MessageQueue createQueue(String queueName, boolean durable) throws Exception;
    public void purge(String queueName) throws Exception;
    public void delete(String queueName) throws Exception;
    public void close();
    public Channel getChannel();
}
