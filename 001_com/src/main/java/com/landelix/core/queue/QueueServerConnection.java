/*
 * Connection-level contract that hands out channels and queues, creates consumers driven by a
 * QueueReader, and can be reset or closed. MQConnectionProvider passes setEnvironment the string
 * prefix.environment.
 */
package com.landelix.core.queue;

public interface QueueServerConnection {
    public QueueServerChannel getChannel() throws Exception;
    public void reset() throws Exception;
    public MessageQueue getQueue(String queueName) throws Exception;
    public MessageQueue getQueue(String queueName, boolean durable) throws Exception;
    public MessageQueue createQueue(String queueName) throws Exception;
    public MessageQueue createQueue(String queueName, boolean durable) throws Exception;
    public void setEnvironment(String environment);
    public void purge(String queueName) throws Exception;
    public void delete(String queueName) throws Exception;
    public QueueConsumer createConsumer(QueueReader reader);
    public void close();
}
