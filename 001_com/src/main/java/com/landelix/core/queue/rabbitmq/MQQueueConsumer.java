/*
 * Runs a blocking consume loop for one QueueReader on channels from an MQConnection until stop()
 * is called. The reader sets up the queue on each new channel and decides per message whether it
 * is acknowledged. Any failure closes the channel, is logged unless it is an ignorable shutdown
 * error, and after a rest the loop starts over with a fresh channel and queue; an interrupt ends
 * run by propagating InterruptedException.
 */
package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.MessageQueue;
import com.landelix.core.queue.QueueConsumer;
import com.landelix.core.queue.QueueReader;
import com.landelix.core.util.Log;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

public class MQQueueConsumer implements QueueConsumer {
  private static final Log LOG = new Log();
  
  /**
   * Volatile so stop() called from another thread is seen by both loops in run.
   */
  private volatile boolean running = false;
  private MQConnection connection = null;
  private QueueReader queueReader = null;
  /**
   * Milliseconds to wait after a failure before reconnecting.
   */
  private long restTimeMS = 5000;                
  
  public MQQueueConsumer(MQConnection connection, QueueReader queueReader) {
    this.connection = connection;
    this.queueReader = queueReader;
  }
  
  /**
   * Start the consumer, will run forever until stopped
   * @throws InterruptedException 
   */
  @Override
  public void run() throws InterruptedException {    
    this.running = true;
    MQChannel channel = null;
    MessageQueue messageQueue = null;
    Channel ch = null;
      
    try {
        while(running) {
            try {
                // Get the channel / queue and consumer
                if(channel == null) {
                    channel = this.connection.getChannel();       
                    // The reader declares or looks up its queue on the new channel, so each
                    // reconnect repeats that setup.
                    messageQueue = queueReader.setupQueue(channel);                
                }
                ch = channel.getChannel();        

                // Setup a consumer
                QueueingConsumer consumer = new QueueingConsumer(ch);
                boolean ack = false;            
                // Passing false turns off automatic acknowledgement: each delivery stays
                // unacknowledged until basicAck, and the broker requeues those left when the
                // channel closes.
                ch.basicConsume(messageQueue.getName(), ack, consumer);

                // Main loop
                while(running) {
                    QueueingConsumer.Delivery delivery = null;        
                    try  {
                        // Blocks until a delivery arrives, so stop takes effect only after the
                        // next delivery or a failure of this wait.
                        delivery = consumer.nextDelivery();
                    } catch(InterruptedException ie) { 
                        throw ie;
                    }

                    String body = new String(delivery.getBody());

                    // Call processor.  
                    if(queueReader.processMessage(channel, body) == true) {                                  
                        // We want to ack the message only if reader says to 
                        ch.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    }
                } 
            } catch (Exception e) {
                try {
                    try {
                        // The channel is nulled whether or not close succeeds, so the next pass
                        // asks the connection for a new one.
                        channel.close();
                        channel = null;
                    } catch(Exception ex) {
                        channel = null;
                    }
                } catch(Throwable t) {
                    channel = null;
                    throw t;
                }
                
                if(e != null) 
                {
                    // Don't report ignorable shutdown exceptions at all.
                    if(!MQConnection.isIgnoreRetryException(e)) {
                        LOG.severe("Unexpected problem reading queue", e);
                    }      
                    // An interrupt caught here ends run instead of starting another retry.
                    if(e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    }
                }
                
                // Rest a bit
                try {
                    // An interrupt during the rest also ends run.
                    Thread.sleep(restTimeMS);  
                } catch(InterruptedException ie) {    
                    throw ie;
                }
            }
        }        
    } finally {
        // Ensure that we close
        if(channel != null) {
            // Closes the channel when run ends through stop or a thrown exception.
            try {
                try {
                    channel.close();
                    channel = null;
                } catch(Exception ex) {
                    channel = null;
                }
            } catch(Throwable t) {
                channel = null;
                throw t;
            }
        }        
    }
  }  

  @Override
  public void stop() {
    // Only clears the flag; run exits once its loops next test it.
    this.running = false;
  }
}
