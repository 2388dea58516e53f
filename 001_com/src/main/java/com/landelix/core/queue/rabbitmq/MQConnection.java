/*
 * Connects to a RabbitMQ cluster named by a comma-separated host list, keeps one shared Connection
 * that is opened lazily and rebuilt by reset() when it closes, and hands out MQChannel wrappers
 * and MQMessageQueue objects on it. Queue names pass through getModifiedName, so every queue made
 * here carries the prefix and environment. Opening, closing and factory setup synchronize on
 * syncLock, while the volatile cachedConn lets getConnection skip the lock when the connection is
 * already open. Each reset closes the connection and factory socket, rotates the host order and
 * tries again after a growing sleep; getRabbitChannel keeps resetting until a channel is created
 * or a reset throws.
 */
package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.MessageQueue;
import com.landelix.core.queue.QueueConsumer;
import com.landelix.core.queue.QueueReader;
import com.landelix.core.queue.QueueServerConnection;
import com.landelix.core.util.Log;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.FrameHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MQConnection implements QueueServerConnection {
  private static final Log LOG = new Log();

  /**
   * Shared by every channel made here; null or closed means the next getConnection or
   * getRabbitChannel opens a new one. Volatile so the unlocked read in getConnection sees a
   * connection stored under syncLock.
   */
  private volatile Connection cachedConn;
  /**
   * Milliseconds a plain socket may spend connecting, applied through MQSocket; static, so one
   * value holds for every instance.
   */
  private static int connectionTimeout = 10000;
  /**
   * Parsed form of queueHostsStr; reset rotates this array in place, so its order decides which
   * host is tried first.
   */
  private Address[] queueHosts = null;
  private String queueHostsStr = null;
  private String environment = "";
  private MQConnectionFactory factory;
  private AMQP.BasicProperties messageProperties;
  /**
   * Guards cachedConn, factory and the host rotation; nested calls such as getChannel into
   * getRabbitChannel take it again, which Java monitors allow because they are reentrant.
   */
  protected final Object syncLock = new Object();
  protected int maxRetries = 3;
  private String queuePrefix = "";
  /**
   * Credentials come from the queue.user and queue.password system properties, read once when the
   * object is built, with fixed defaults if unset.
   */
  private String user = System.getProperty("queue.user", "guest");
  private String password = System.getProperty("queue.password", "changeme");
  private String vhost = "/";  
  private long lastResetTime = 0;  
  /**
   * Keys are array objects, which compare by identity, so the single queueHosts array keeps one
   * entry even while its order rotates.
   */
  private static Map<Address[], Long> lastConnExceptionsLogged = Collections.synchronizedMap(new HashMap<Address[], Long>());
  /**
   * With 5000 ms, refusals for the same hosts at 0 ms and at 5000 ms are logged, but one at 3000
   * ms is not.
   */
  private static long connExceptionLogInterval = 5 * 1000;        // 5 seconds

  /*
   * Constructor
   */
  public MQConnection(String queueHostsStr) throws Exception {
    // Set defaults
    if(queueHostsStr == null) {
        queueHostsStr = "localhost";
    }
    this.queueHostsStr = queueHostsStr;
    // Address.parseAddresses splits on commas, so "h1:5672,h2" gives two addresses, the second
    // with no port set.
    queueHosts = Address.parseAddresses(queueHostsStr);
      
      // Configure the Connection Factory settings
      MQConnectionFactory cf = getConnectionFactory();
      // The factory is created on first use here; these settings stay on it for every later
      // connection, including those opened by reset.
      if(cf != null) {
          cf.configure();
          cf.setUsername(user);
          cf.setPassword(password);
          cf.setVirtualHost(vhost);
          // A 30-second heartbeat lets client and broker notice a dead link.
          cf.setRequestedHeartbeat(30);
      } else {
          LOG.severe("No ConnectionFactory");
      }
      
      // Template handed out through getMessageProperties; setEnvironment later writes the cluster
      // id into it.
      messageProperties = new AMQP.BasicProperties();
      messageProperties.setDeliveryMode(2);   // persistent
  }

    /*
     *  Close gracefully
     */
  @Override
  public void close() {
    // Held so closing cannot interleave with newConnection opening a connection on another thread.
    synchronized(syncLock) {
        if(cachedConn != null)
        {
            try {
                // The new Exception only carries the caller's stack trace into the debug log; it
                // is never thrown.
                if(LOG.isDebugEnabled()) LOG.debug("Closing Queue Connection",  new Exception());
                cachedConn.close();
            } catch (Throwable t) {
                if(LOG.isDebugEnabled()) LOG.debug("close()  CONN EXCEPTION: " + t.getMessage());
            } finally {
                // Nulled even when close fails, so the next request opens a fresh connection
                // instead of reusing a broken one.
                cachedConn = null;
            }
        }
        // Only the factory's own socket is closed; the factory object stays and
        // getConnectionFactory keeps returning it.
        if(factory != null) {
            factory.close();
        }
    }
  }

  @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Throwable t) {
        } finally {
            try { super.finalize(); } catch(Throwable t) { }            
        }
  }  
  
  /*
   * randomizeAddresses - changes order of hosts so a different one will be used first incase the first one is down
   */
  private void randomizeAddresses() {        
        // Rotates right by one: [A, B, C] becomes [C, A, B], so successive resets start with a
        // different host; a single host is left as is.
        if(queueHosts != null && queueHosts.length > 1) {
            int len = queueHosts.length;
            Address last = queueHosts[len - 1];
            for(int i = len - 1; i > 0; --i) {
                queueHosts[i] = queueHosts[i - 1];
            }
            queueHosts[0] = last;
        }
  }
  
  /*
   * reset connection
   */
  @Override
  public void reset() throws Exception {
      // maxRetries is 3, giving at most three attempts with sleeps of 1, 2 and 3 seconds, about 6
      // seconds in all.
      reset(maxRetries);
  }
  
  /*
   * reset connection and specify number of retries
   */
  public void reset(int maxRetryCount) throws Exception {
      Exception te = null;
      Connection qconn = null;

      int attempts = 0;
      // Sleeps 1s, 2s, 3s... before each attempt; ignorable shutdown errors retry without being
      // reported, a non-ignorable error from the last attempt is rethrown, and ending with no
      // connection throws ConnectException.
      do {
          ++attempts;
          // Closes the old connection even if it still reports open, so getConnection below must
          // open a new one.
          close();
          te = null;              
          try {
              try {
                  Thread.sleep(attempts * 1000);      // spread them out.
              } catch (InterruptedException ie) {
                  // Restores the interrupt flag so callers can still see it; the attempt goes on
                  // without the full sleep.
                  Thread.currentThread().interrupt();
              }
              
              lastResetTime = System.currentTimeMillis();
              // Rotated under the lock because other threads may be reading queueHosts through
              // getConnection.
              synchronized (syncLock) { randomizeAddresses(); }
              // newConnection returns null instead of throwing on connect failures, which leaves
              // qconn null and drives another pass.
              qconn = getConnection(queueHosts);
          } catch (Exception e) {
              if(isIgnoreRetryException(e)) {                
                  // Don't post these to log.
                  if(LOG.isDebugEnabled()) LOG.info("Error resetting connection [" + queueHostsStr + "]");  
              } else {
                  LOG.severe("Error resetting connection [" + queueHostsStr + "]", e);
                  te = e;
              }
          }
      } while((te != null || qconn == null) && attempts < maxRetryCount);               
      
      // Only an error from the last attempt can reach here, because te is cleared at the start of
      // each pass.
      if(te != null) {
          throw te;
      }
      if(qconn == null) {
          // Reached when every attempt ended without a connection and without a reportable
          // exception, for example three refused connections.
          throw new ConnectException("Unable to connect to queue hosts [" + queueHostsStr + "]");
      }
  }

  /*
   * getConnection
   */
  public Connection getConnection() {
        // Stays null when there are no hosts or when opening fails.
        Connection conn = null;
        if(queueHosts != null) {            
            conn = getConnection(queueHosts);
        } else {
            LOG.severe("getConnection() NO HOSTS");
        }
      return conn;
  }

  /*
   * getConnection - returns the cached connection, opening a new one to the given hosts if needed
   */
  public Connection getConnection(Address[] hosts) {
      Connection conn = cachedConn;
      if(conn == null || !conn.isOpen()) {
          synchronized (syncLock) {                           
              // Checked again inside the lock so two threads that both saw a closed connection do
              // not each open one.
              if(cachedConn == null || !cachedConn.isOpen()) {
                  cachedConn = newConnection(hosts);
              }
              conn = cachedConn;
          }          
      }
      return conn;
  }

    /**
     * Returns null after logging any I/O failure; the subtype catches come before IOException
     * because Java rejects a catch for a subtype placed after its supertype.
     */
    private Connection newConnection(Address[] hosts) {
        Connection conn = null;
        synchronized (syncLock) {
            ConnectionFactory cf = getConnectionFactory();
            if (cf != null) {
                try {
                    if (hosts != null) {
                        conn = cf.newConnection(hosts);
                        LOG.info("Connected to " + conn.getHost() + " " + Arrays.toString(hosts));
                    } else {
                        LOG.warn("getConnection() No Hosts Specified");
                    }
                } catch (UnknownHostException ce) {
                    // With debug logging every failure is logged; otherwise logConnectException
                    // throttles repeated refusals.
                    if (LOG.isDebugEnabled() || logConnectException(ce, hosts)) {
                        LOG.severe("getConnection() Unknown host exception [" + ce.getMessage() + "]");
                    }
                } catch (NoRouteToHostException e) {
                    if (LOG.isDebugEnabled() || logConnectException(e, hosts)) {
                        LOG.severe("getConnection() No route to host exception [" + e.getMessage() + "]");
                    }
                } catch (ConnectException ce) {
                    if (LOG.isDebugEnabled() || logConnectException(ce, hosts)) {
                        LOG.severe("getConnection() Connect Exception [" + ce.getMessage() + "] hosts = " + ((hosts != null)? hosts : ""));
                    }
                } catch (IOException ioe) {
                    // Any other I/O failure is always logged with its stack trace.
                    LOG.severe("getConnection() Exception: ", ioe);
                }
            } else {
                LOG.severe("getConnection() No Factory");
            }
        }
        return conn;
    }

    protected static boolean logConnectException(Exception e, Address[] hosts) {
        // Exceptions that are null, have no message or do not mention "Connection refused" always
        // return true; with null hosts nothing is stored, so refusals are never throttled.
        boolean logException = true;
        if (e != null && e.getMessage() != null) {
            if (e.getMessage().contains("Connection refused")) {
                // Log refused connections for the same hosts at most once per interval.
                long currTime = System.currentTimeMillis();
                Long lastConnExceptionLogged = (hosts != null) ? lastConnExceptionsLogged.get(hosts) : null;
                if (lastConnExceptionLogged == null || currTime - lastConnExceptionLogged >= connExceptionLogInterval) {
                    lastConnExceptionLogged = currTime;
                    if (hosts != null) {
                        lastConnExceptionsLogged.put(hosts, lastConnExceptionLogged);
                    }
                } else {
                    logException = false;
                }
            }
        }
        return logException;
    }


  /*
   * Create a new channel wrapper on the cached connection
   */
  @Override
  public MQChannel getChannel() throws Exception {
    // Create the new channel    
    MQChannel channel;
    // Held so the connection cannot be closed or replaced between creating the Rabbit channel and
    // wrapping it.
    synchronized (syncLock) {
      channel = new MQChannel(this, getRabbitChannel());
    }
    return channel;
  }

  /*
   * Create a Rabbit channel, resetting the connection until one is available
   */
  public Channel getRabbitChannel() throws Exception {
    Channel ch = null;
    Exception te = null;
    synchronized(syncLock) {
        // Loops until a channel is created, resetting after each failure; with the broker down
        // the reset throws and ends the loop.
        do {
            te = null;
            try {
                if(cachedConn == null || !cachedConn.isOpen()) {
                    reset();
                }
                if(cachedConn != null) {
                    ch = cachedConn.createChannel();                
                }
            } catch (Exception e) {
                LOG.severe("Error getting channel", e);
                te = e;
                // This reset sits outside the try, so if it throws, the exception leaves the
                // method and ends the loop.
                reset();
            }
        } while(te != null || cachedConn == null || ch == null);
    }
    return ch;
  }

  /**
   * Callers set per-message fields such as id and timestamp on the result, which is the clone()
   * result or the shared template itself if cloning throws.
   */
  public AMQP.BasicProperties getMessageProperties() {
    AMQP.BasicProperties mp;
    try {
        mp = (AMQP.BasicProperties) messageProperties.clone();
    } catch (Exception e) {
        mp = messageProperties;
    }
    return mp;
  }

  /*
   * queue name modifier (handles environment)
   */
  public String getModifiedName(String name) {
    // Example: empty prefix, setEnvironment("dev") and name "orders" give "dev.orders"; with no
    // environment set the name is unchanged.
    return queuePrefix + environment + name;
  }

  /*
   * Set the environment and store in message properties
   */
  @Override
  public void setEnvironment(String env) {
    // The dot separates environment from name; the bare env becomes the cluster id on message
    // properties taken from the template afterwards.
    environment = env + ".";
    messageProperties.setClusterId(env);
  }

  /*
   * Purge the queue
   */
  @Override
  public void purge(String queueName) throws Exception {    
    // Each call opens its own channel and closes it in finally.
    MQChannel ch = getChannel();
    try {
        if(ch != null) {
            ch.purge(queueName);
        } else {
            LOG.warn("purge() [" + queueName + "] No Channel");
        }
    } finally {
        ch.close();
    }
  }

  /*
   * Delete the queue
   */    
  @Override
  public void delete(String queueName) throws Exception {    
    MQChannel ch = getChannel();
    try {
        if(ch != null) {
            ch.delete(queueName);
        } else {
            LOG.warn("delete() [" + queueName + "] No Channel");
        }
    } finally {
        if(ch != null) {
            ch.close();
        }
    }
  }
   
  @Override
  public QueueConsumer createConsumer(QueueReader queueReader) {
    // The consumer takes channels from this connection only when it runs.
    QueueConsumer queueConsumer = new MQQueueConsumer(this, queueReader);    
    return queueConsumer;
  }
    
  @Override
  public String toString() {
      return (queueHostsStr != null) ? queueHostsStr : "";
  }

    /**
     * MQSocket that has a connection timeout.
     */
    public class MQSocket extends Socket {
        public MQSocket() {
            super();
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException {
            // Redirects the one-argument connect to the timed form, so a silent host fails after
            // connectionTimeout.
            connect(endpoint,connectionTimeout);
        }
    }

    /**
     * MQConnectionFactory that has a socket extended to include the connection
     * timeout.
     */
    public class MQConnectionFactory extends ConnectionFactory {

        /**
         * Socket passed to configureSocket by configure(); each real connection gets its own
         * MQSocket in createFrameHandler.
         */
        MQSocket socket = new MQSocket();

        public MQConnectionFactory() {
        }

        public void configure() throws Exception {
            configureSocket(socket);
        }

        @Override
        protected FrameHandler createFrameHandler(Address addr) throws IOException {
            // Plain connections go through an MQSocket, so the connection timeout applies.
            if (isSSL()) {
                return super.createFrameHandler(addr);
            }
            Socket connSocket = new MQSocket();
            configureSocket(connSocket);
            // USE_DEFAULT_PORT is swapped for the standard AMQP port, so "h2" with no port
            // connects on DEFAULT_AMQP_PORT.
            connSocket.connect(new InetSocketAddress(addr.getHost(), addr.getPort() == USE_DEFAULT_PORT ? DEFAULT_AMQP_PORT : addr.getPort()));
            return createFrameHandler(connSocket);
        }

        public void close() {
            synchronized(syncLock) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch(Throwable t) {
                    } finally {
                        socket = null;
                    }
                }
            }
        }
    }

    public MQConnectionFactory getConnectionFactory() {
        // Checked again under the lock so only one factory is created when threads race here.
        if (factory == null) {
            synchronized(syncLock) {
                if (factory == null) {
                    if(LOG.isDebugEnabled()) LOG.debug("getConnectionFactory()");
                    factory = new MQConnectionFactory();
                }
            }
        }
        return factory;
    }

  /*
   * getQueue - returns message queue
   */
  @Override
  public MessageQueue getQueue(String queueName) throws Exception {
    // Passive lookup: a queue that does not exist makes the declare in MQMessageQueue throw.
    return getQueue(queueName, false, true);
  }

  /*
   * getQueue - gets or creates a message queue
   */
  @Override
  public MessageQueue getQueue(String queueName, boolean durable) throws Exception {
    return getQueue(queueName, false, durable);
  }

  /*
   * createQueue - creates a message queue
   */
  @Override
  public MessageQueue createQueue(String queueName) throws Exception {
    // Declares the queue; MQMessageQueue also makes non-durable queues auto-delete.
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
   * getQueue - gets or creates a message queue
   */
  public MessageQueue getQueue(String queueName, boolean autoCreate, boolean durable) throws Exception {
        // Return new MQMessageQueue with new queue name
        return new MQMessageQueue(this, getModifiedName(queueName), autoCreate, durable);
  }

  /*
   * Whether the exception comes from a closed channel or connection and needs no reporting
   */
  public static boolean isIgnoreRetryException(Exception e) 
  {
      boolean ret = false;

      if(e != null) {                  
          // Checks the exception's own message first, then only its direct cause; for example an
          // IOException caused by a ShutdownSignalException counts as ignorable, but deeper causes
          // are never examined.
          if(e.getMessage() != null && e.getMessage().contains("Attempt to use closed channel")) {
              ret = true;
          } else {
              Throwable cause = e.getCause();
              if(cause != null) {
                  if(cause.getMessage() != null && cause.getMessage().contains("clean connection shutdown")) {
                      ret = true;
                  } else if(cause instanceof ShutdownSignalException || (cause.getMessage() != null && cause.getMessage().contains("clean channel shutdown"))) {
                      ret = true;
                  }
              }
          }
      }       
      return ret;
  }
}
