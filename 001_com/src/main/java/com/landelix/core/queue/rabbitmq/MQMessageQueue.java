package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.Message;
import com.landelix.core.queue.MessageQueue;
import com.landelix.core.util.Log;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.util.Date;
import java.util.HashMap;

/**
 * A named queue bound to one MQChannel; not synchronized, so one instance should be used by one
 * thread.
 */
public class MQMessageQueue implements MessageQueue {
  private static final Log LOG = new Log();

  private Message lastMessage = null;
  private String name = null;
  private String exchange = "";
  private MQChannel channel;
  /**
   * Only true when this queue opened its own channel; close never closes a channel it was handed.
   */
  private boolean ownsChannel = false;
  boolean autoAck = false;
  private boolean logMessages = true;
  
  /**
   * Maps message GUID to delivery tag so an ack can be sent after basicGet; entries stay until
   * acked.
   */
  private HashMap<String, Ack> ackMap = new HashMap<String, Ack>();
    
  private static final int MAX_GET_PUT_RETRIES = 1;

  // Setup the message queue  
  private void init(MQChannel channel, String name, boolean autoCreate, boolean durable) throws Exception {
    this.channel = channel;
    this.name = name;
    
    // Declare the queue
    Channel ch = getRabbitChannel();
    try {
        if(autoCreate) {
          boolean autoDelete = false;
          // Non-durable queues are also auto-deleted once their last consumer goes away.
          if(durable == false) {
            autoDelete = true;
          }
          ch.queueDeclare(name, durable, false, autoDelete, null); 
        } else {
          // Passive declare fails if the queue doesn't exist, which closes this queue and
          // propagates.
          ch.queueDeclarePassive(name);  
        }
    } catch (Exception e) {
        close();
        throw e;
    }

  }

  public MQMessageQueue(MQConnection connection, String name, boolean create, boolean durable) throws Exception 
  {
        ownsChannel = true;
        init(connection.getChannel(), name, create, durable);
  }

  public MQMessageQueue(MQChannel channel, String name, boolean create, boolean durable) throws Exception {
    init(channel, name, create, durable);
  }

  /*
   * Sets if messages should be logged when putMessage or getMessage is called
   */
  @Override
  public void setLogMessages(boolean logMessages) {
      this.logMessages = logMessages;
  }       
  
  /*
   * Get queue name
   */
  @Override
  public String getName() {
    return name;
  }

  /*
   * Get queue length
   */
  @Override
  public int getSize() throws Exception
  {
    int qsize = -1;
    try {
        AMQP.Queue.DeclareOk ok = null;
        
        Channel ch = getRabbitChannel();
        if(ch != null) {
            // A passive declare is used only to read the current message count without altering
            // the queue.
            ok = ch.queueDeclarePassive( name );        
            if(ok != null) {
                qsize = ok.getMessageCount();
            } else {
                String msg = "Unable to get queue size for: " + this.name;
                LOG.severe(msg);
            }
        }        
        return qsize;
    } catch (Exception e) {
        close();
        throw e;
    }
  }

  /*
   * Put message into queue with meta data
   */
  @Override
  public boolean putMessage(Message msg) throws Exception {
    boolean ret = false;
     
    try {
        // Set meta-data
        AMQP.BasicProperties messageProperties = channel.getConnection().getMessageProperties();  // Set properties for put
        messageProperties.setMessageId(msg.getGuid());
        messageProperties.setTimestamp(new Date(msg.getTimestamp()));

        Channel ch = getRabbitChannel();
        if(ch != null) {
            // Put the message into the queue
            ch.basicPublish(this.exchange, this.name, messageProperties, msg.getBody().getBytes());

            ret = true;
            if(logMessages) {
                LOG.info(ch.getConnection().getHost() + ": Put message into queue " + this.exchange + ":" +  this.name + ": " + msg );
            }
        } else {
            LOG.severe("putMessage() No Channel");
            throw new NullPointerException("No Channel Available");
        }
        
    } catch (Exception e) {
        // Any failure closes this queue, so the instance is unusable afterwards and must be
        // recreated.
        close();
        throw e;
    }
    return ret;
  }

  /**
   * Put message into queue without a GUID.  This just create a message object and calls putMessage.
   * @param data - the body of the message.
   * @return - boolean that is successful or not
   */
    @Override
  public boolean put(String data) throws Exception {
      Message msg = new Message(data);
      return( putMessage( msg ) );
  }

  /*
   * Get message from queue (from head of queue)
   */
  @Override
  public String get() throws Exception {
    Message msg = getMessage();
    String body = (msg == null)? null : msg.getBody();
    return body;
  }

  /**
   * Get message from queue.
   * @return - the message.
   */
  @Override
  public Message getMessage() throws Exception {
    Message msg = null;
    String body = null;
    GetResponse gr = null;
    Envelope env = null;
    AMQP.BasicProperties bp = null;
    
    Channel ch = getRabbitChannel();
    if(ch != null) {
        try {            
            gr = ch.basicGet(name, autoAck);
            if(gr != null) {
              // Bodies are decoded with the platform default charset, matching getBytes in
              // putMessage.
              body = new String(gr.getBody());
              env = gr.getEnvelope();
              bp = gr.getProps();
              long timestamp = 0;
              if(bp.getTimestamp() != null) {
                timestamp = bp.getTimestamp().getTime();
              }
              msg = new Message(this, bp.getMessageId(), body, timestamp);
              if(!autoAck) {
                  Ack ack = new Ack();
                  ack.tag = env.getDeliveryTag();
                  // Messages with the same GUID overwrite each other's pending tag.
                  ackMap.put(msg.getGuid(), ack);                                                  
              }
              lastMessage = msg;
            }
            if(body != null && logMessages) {
              LOG.info(ch.getConnection().getHost() + ": Got message from queue: " + this.exchange + ":" +  this.name + ": " + body);
            }
        } catch(Exception e) {
            close();
            throw e;                                
        }
    } else {
        LOG.severe("getMessage() No Channel Available");
        throw new NullPointerException("No Channel Available");
    }
    
    return msg;
  }

  /**
   * For simplicity ack with the last message.
   */
    @Override
  public void ack() throws Exception {
    ack(lastMessage);
  }

  /**
   * Ack a particular message.
   */
    @Override
  public void ack(Message msg) throws Exception {
    Ack ack = ackMap.get(msg.getGuid());
    Channel ch = getRabbitChannel();
    // Throws if the message was never fetched here or already acked, because no tag is found.
    ch.basicAck(ack.tag, false);
    ackMap.remove(msg.getGuid());
  }

  /*
   * Channel for the queue
   */
  @Override
  public MQChannel getChannel() throws Exception {
    return channel;
  }

  /**
   * Close the channel
   */
  @Override
  public void close() {
      if(channel != null) {
          try {
              if(ownsChannel)
              {
                  channel.close();
              }
          } catch(Throwable t) {
              LOG.warn("Error closing channel for queue %s", t, name);
          } finally {
              channel = null;
          }
      }
  }
    
  @Override
    protected void finalize() throws Throwable {
        try
        {
            close();
        }
        catch(Throwable t) { 
        }
        finally
        {
            try { super.finalize(); } catch(Throwable t) { }            
        }
    }


  /**
   * Returns the queue name.
   *
   * @return String
   */        
  @Override
  public String toString() {
      return name;
  }

  /*
   * Get Rabbit Channel - NOTE! This channel can become invalid at any time.
   */
  public Channel getRabbitChannel() {    
      return (channel != null)? channel.getChannel() : null;
  }
    
  /*
   * Get the full name (includes prefix and environment); the name was modified when the queue
   * was made, so it already holds them
   */
  @Override
  public String getFullName() {
      return (channel != null)? name : null;
  }
    
  private class Ack {
    protected long tag = 0;
  }
}
