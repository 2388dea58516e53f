package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.MessageQueue;
import com.landelix.core.queue.QueueServerChannel;
import com.landelix.core.util.Log;
import com.rabbitmq.client.Channel;

/**
 * Wraps one Rabbit channel opened on an MQConnection; queue names passed in are raw and get the
 * connection's prefix and environment added here.
 */
public class MQChannel implements QueueServerChannel {
  private static final Log LOG = new Log();

  private MQConnection mqConnection = null;                    
  private Channel channel = null;

  /*
   * Constructor
   */
  MQChannel(MQConnection connection, Channel channel) {
    // Save off parameters
    this.mqConnection = connection;
    this.channel = channel;      
  }    

  /*
   * Return the Rabbit MQ channel
   */
  @Override
  public Channel getChannel()
  {    
    return channel;
  }

  /**
   * Get the connection associated with this channel
   * @return connection
   */
  public MQConnection getConnection() {
    return mqConnection;
  }    

  /*
   * getQueue - gets or creates a message queue
   */
  protected MessageQueue getQueue(String queueName, boolean autoCreate, boolean durable) throws Exception {
    // Return new MQMessageQueue with new queue name
    return new MQMessageQueue(this, getModifiedName(queueName), autoCreate, durable);
  }    

  /*
   * getQueue - returns message queue
   */
  @Override
  public MessageQueue getQueue(String queueName) throws Exception {
    // Looks up an existing durable queue without creating it; a missing queue makes the declare
    // fail.
    return getQueue(queueName, false, true);
  }

  /*
   * getQueue - gets or creates a message queue
   */
  @Override
  public MessageQueue getQueue(String queueName, boolean acknowledgements) throws Exception {
    MQMessageQueue queue = (MQMessageQueue) getQueue(queueName, false, true);
    queue.autoAck = !acknowledgements;
    return queue;
  }
  
  /*
   * createQueue - creates a message queue
   */
  @Override
  public MessageQueue createQueue(String queueName) throws Exception {
    // Creates the queue if absent, declared durable.
    return getQueue(queueName, true, true);
  }

  /*
   * createQueue - creates a message queue and assigns durable flag
   */
  @Override
  public MessageQueue createQueue(String queueName, boolean durable) throws Exception {
    return getQueue(queueName, true, durable);
  }

  /*
   * Purge the queue
   */
  @Override
  public void purge(String queueName) throws Exception {
    // Purges and deletes apply the same name modification as getQueue, so callers always pass the
    // unmodified name.
    channel.queuePurge(getModifiedName(queueName));
  }

  /*
   * Delete the queue
   */    
  @Override
  public void delete(String queueName) throws Exception {
    channel.queueDelete(getModifiedName(queueName));
  }    

  /*
   * queue name modifier (handles environment)
   */
  public String getModifiedName(String name) {
    return mqConnection.getModifiedName(name);
  }    

  // Close the channel
  @Override
  public void close() {
    // Close is idempotent: errors from the Rabbit close are swallowed and the field is cleared
    // either way, so later getChannel calls return null.
    if(channel != null) {
      try {
        channel.close();                
      } catch(Exception e) {
        // Ignore
      } finally {
        channel = null;
      }
    }          
  }
}
