package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.MessageQueue;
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
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

/**
 * Connection base for a RabbitMQ cluster: each thread caches its own MessageQueue objects, and
 * every connect, reset and channel step is serialized on syncLock.
 */
public class BaseMQConnection implements QueueServerConnection 
{
    private static final Log LOG = new Log();
    /**
     * Connect timeout in milliseconds, used by MQSocket for every socket connect.
     */
    private static int connectionTimeout = 10000;

    private volatile Address[] queueHosts;
    private String queueHostsStr;
    private String environment = "";
    private MQConnectionFactory factory;
    private AMQP.BasicProperties messageProperties;
    protected final Object syncLock = new Object();
    protected int maxRetries = 3;
    private String queuePrefix = "";
    private String user = "guest";
    private String password = "PASSWORD_PLACEHOLDER";
    private String vhost = "/";
    private long lastResetTime;
    private Connection openConn;

    private ThreadLocal<HashMap<String, MessageQueue>> threadQMap =
        new ThreadLocal<HashMap<String, MessageQueue>>();

    // ctor throws exception (vs blocking until server available)
    public BaseMQConnection(final String queueHosts) throws Exception
    {
        // A null host list falls back to "localhost"; the string is parsed into addresses, where
        // the first address is the one tried first.
        String qHosts = queueHosts;
        if (qHosts == null) qHosts = "localhost";
        this.queueHostsStr = qHosts;
        // first element is preferred
        this.queueHosts = Address.parseAddresses(qHosts);
        // configure the CF with user/pwd
        MQConnectionFactory cf = getConnectionFactory();
        // Without a factory no credentials or heartbeat are set, and the connection is still
        // built; later connects log "No Factory" and return null.
        if (cf != null)
        {
            cf.configure();
            cf.setUsername(user);
            cf.setPassword(password);
            cf.setVirtualHost(vhost);
            // Heartbeat of 5 seconds, so a silent broker is found without waiting for a send to
            // fail.
            cf.setRequestedHeartbeat(5);
        }
        else LOG.severe("No ConnectionFactory");
        // set default properties
        messageProperties = new AMQP.BasicProperties();
        // Delivery mode 2 makes messages persistent by default for every copy handed out by
        // getMessageProperties.
        messageProperties.setDeliveryMode(2);
    }

    // on Reset make the last host the preferred...
    private void randomizeAddresses()
    {
        // Rotates right by one so each reset prefers a different host; for example [a,b,c] becomes
        // [c,a,b]. With zero or one host nothing changes.
        // A rotated copy is assigned, so readers never see a half-shifted array and no lock is
        // needed.
        Address[] hosts = queueHosts;
        if ((hosts != null) && (hosts.length > 1))
        {
            int len = hosts.length;
            Address[] rotated = new Address[len];
            // shift down one and make last the preferred...
            for (int i = len-1; i > 0; i--)
                rotated[i] = hosts[i-1];
            rotated[0] = hosts[len-1];
            queueHosts = rotated;
        }
    }

    @Override
    public void reset() throws Exception { reset(maxRetries); }
    /**
     * Tries up to maxRetryCount times; a count of zero or less still makes one attempt. A
     * non-ignorable exception from the last try is rethrown, and a null connection after it
     * throws ConnectException.
     */
    public void reset(int maxRetryCount) throws Exception
    {
        Exception te = null;
        Connection qconn = null;
        int attempts = 0;
        do
        {
            attempts++;
            // Each attempt first drops this thread's cached queues so no stale queue survives the
            // reconnect.
            close();    // close existing connections
            te = null;
            try
            {
                // Give the server some time to chill out
                try { Thread.sleep(attempts * 1000); } 
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                // now attempt to reconnect to the QM
                lastResetTime = System.currentTimeMillis();
                randomizeAddresses();
                if (LOG.isDebugEnabled())
                    LOG.info("Connecting Queue to cluster: " + queueHostsStr);
                qconn = getConnection(queueHosts);
            }
            catch (Exception e) 
            {
                if (!isIgnoreRetryException(e))
                {
                    LOG.severe("Error resetting connection [" + 
                        queueHostsStr + "]", e);
                    te = e;
                }
                else if (LOG.isDebugEnabled())
                {
                    LOG.info("Error resetting connection [" + 
                        queueHostsStr + "]");
                }
            }
        } while (((te != null) || (qconn == null)) && (attempts < maxRetryCount));
        // if exception occurred throw
        if (te != null) throw te;
        if (qconn == null) throw new ConnectException("Unable to connect to queue hosts [" + queueHostsStr + "]");
    }

    public Connection getConnection()
    {
        Connection conn = null;
        // try the preferred address
        if (queueHosts != null) conn = getConnection(queueHosts);
        else LOG.severe("getConnection() NO HOSTS");
        return conn;
    }

    /**
     * Returns null rather than throwing when connect or I/O fails, so callers must check for null.
     * The connection made last is handed out again while it is open.
     */
    public Connection getConnection(Address[] hosts)
    {
        Connection conn = null;
        synchronized(syncLock)
        {
            if ((openConn != null) && openConn.isOpen()) return openConn;
            // first get the CF
            ConnectionFactory cf = getConnectionFactory();
            if (cf != null)
            {
                try
                {
                    if (hosts != null) conn = openConn = cf.newConnection(hosts);
                    else LOG.warn("getConnection() No Hosts Specified");
                }
                catch (ConnectException ce)
                {
                    LOG.severe("getConnection() Connect Exception [" +
                        ce.getMessage() + "] hosts = " + (hosts != null?hosts:""));
                }
                catch (IOException ioe)
                {
                    LOG.severe("getConnection() Exception: ", ioe);
                }
            }
            else LOG.severe("getConnection() No Factory");
        }
        return conn;
    }

    protected Channel newChannel() throws Exception
    {
        Channel ch = null;
        if (queueHosts != null) ch = newChannel(queueHosts);
        else LOG.severe("newChannel() NO HOSTS");
        return ch;
    }

    /**
     * Loops with no retry limit until a channel is made; an unreachable broker makes the reset
     * throw, which ends the loop.
     */
    protected Channel newChannel(Address[] hosts) throws Exception
    {
        Channel ch = null;
        Exception te = null;
        if (LOG.isDebugEnabled()) LOG.debug("newChannel() BEGIN");

        Connection conn = null;
        do
        {
            te = null;
            synchronized (syncLock)
            {
                try
                {
                    conn = getConnection(hosts);
                    // If reset() still leaves conn null, the next line throws a
                    // NullPointerException; that sends control to the catch, which resets and
                    // retries.
                    if ((conn == null) || !conn.isOpen()) reset();
                    ch = conn.createChannel();
                }
                catch (Exception e)
                {
                    LOG.severe("Error getting channel", e);
                    te = e;
                    reset();    // error, reconnect to the qm
                }
            }
        } while ((te != null) || (conn == null) || (ch == null));
        if (LOG.isDebugEnabled()) LOG.debug("newChannel() END " + 
            "ch = " + (ch!=null?ch.toString():"null"));
        return ch;
    }

    public Channel getChannel(Address[] hosts) throws Exception
    {
        Channel ch = null;

        synchronized(syncLock)
        {
            ch = newChannel(hosts);
        }
        return ch;
    }

    @Override
    public Channel getChannel() throws Exception
    {
        return getChannelPrivate();
    }

    protected Channel getChannelPrivate() throws Exception
    {
        Channel ch = null;

        synchronized(syncLock)
        {
            if (queueHosts != null) ch = getChannel(queueHosts);
            else LOG.severe("getChannel() NO HOSTS");
        }
        return ch;
    }

    @Override
    public Channel getOpenChannel() throws Exception
    {
        Channel ch = null;
        synchronized(syncLock)
        {
            ch = getChannelPrivate();
            // A closed channel gets one reset and one more fetch; the result is not checked for
            // being open again.
            if ((ch != null) && !ch.isOpen())
            {
                // the channel is not open, so reset and get a new one
                if (LOG.isDebugEnabled()) 
                    LOG.info("getOpenChannel() Channel was Not Open; Resetting");
                reset();
                ch = getChannelPrivate();
            }
        }
        return ch;
    }

    // return cloned copy of the messageProperties object
    @Override
    public AMQP.BasicProperties getMessageProperties()
    {
        AMQP.BasicProperties mp = null;
        try { mp = (AMQP.BasicProperties)messageProperties.clone(); }
        catch (Exception e) { mp = messageProperties; }
        return mp;
    }

    // modify the name with the environment
    protected String modifiedName(final String name)
    {
        // Name becomes prefix + env + "." + name, for example environment "prod" and queue "jobs"
        // give "prod.jobs".
        return this.queuePrefix + environment + name;
    }

    @Override
    public void setEnvironment(final String env) 
    { 
        // The dot is added here, so env should be given without one; the raw env is also stored as
        // the message cluster id.
        environment = env+".";
        messageProperties.setClusterId(env); 
    }

    @Override
    public void purge(String queueName) throws Exception
    {
        Channel ch = getOpenChannel();
        if (ch != null) ch.queuePurge(modifiedName(queueName));
        else LOG.warn("purge() [" + queueName + "] No Channel");
    }

    @Override
    public void delete(String queueName) throws Exception
    {
        Channel ch = getOpenChannel();
        if (ch != null) ch.queueDelete(modifiedName(queueName));
        else LOG.warn("delete() [" + queueName + "] No Channel");
    }

    @Override
    public void bind(String queueName, String exchange, String route) throws Exception
    {
        Channel ch = getOpenChannel();
        if (ch != null)
        {
            // Declares a durable, auto-delete direct exchange before binding. The queue name gets
            // the environment prefix, as in purge and delete.
            ch.exchangeDeclare(exchange, "direct", true, true, null);
            ch.queueBind(modifiedName(queueName), exchange, route);
        }
        else LOG.warn("bind() [" + queueName + "] No Channel");
    }

    @Override
    public int getMaxRetries() { return this.maxRetries; }
    
    @Override
    public void setMaxRetries(int retries) { this.maxRetries = retries; }

    @Override
    public String toString() { return queueHostsStr != null ? queueHostsStr : ""; }

    // -----------------------------------------------------------------
    // Custom CF so we can have our own socket to control 
    // the connect timeout
    // -----------------------------------------------------------------
    public class MQSocket extends Socket
    {
        @Override
        public void connect(SocketAddress endpoint) throws IOException
        {
            super.connect(endpoint, connectionTimeout);
        }
    }

    public class MQConnectionFactory extends ConnectionFactory
    {
        MQSocket socket = new MQSocket();
        public void configure() throws Exception { configureSocket(socket); }

        @Override
        protected FrameHandler createFrameHandler(Address addr) throws IOException
        {
            // Plain connections go through an MQSocket, so the connection timeout applies.
            if (isSSL()) return super.createFrameHandler(addr);
            Socket connSocket = new MQSocket();
            configureSocket(connSocket);
            connSocket.connect(new InetSocketAddress(addr.getHost(), addr.getPort() == USE_DEFAULT_PORT ? DEFAULT_AMQP_PORT : addr.getPort()));
            return createFrameHandler(connSocket);
        }
        public void close()
        {
            synchronized(syncLock)
            {
                if (socket != null)
                {
                    try { socket.close(); }
                    catch (Throwable t) { }
                    finally { socket = null; }
                }
            }
        }
    }

    // First get the CF so we can get the connection
    public MQConnectionFactory getConnectionFactory()
    {
        // Double-checked lazy creation; the field is not volatile, so the outer check may read a
        // stale null and the inner check decides.
        if (factory == null)
        {
            synchronized (syncLock)
            {
                if (factory == null)
                {
                    if (LOG.isDebugEnabled())
                        LOG.debug("getConnectionFactory()");
                    factory = new MQConnectionFactory();
                }
            }
        }
        return factory;
    }

    @Override
    public MessageQueue createQueue(final String name) throws Exception
    {
        return getQueue(name, true, false);
    }

    @Override
    public MessageQueue getQueue(final String name) throws Exception
    {
        return getQueue(name, false, false);
    }

    /**
     * The cache key is the prefixed name and the cache is per thread, so each thread declares or
     * checks the queue once.
     */
    @Override
    public MessageQueue getQueue(String name, boolean create, boolean durable) 
    throws Exception
    {
        AMQP.Queue.DeclareOk ok = null;
        MessageQueue messageQueue = null;
        HashMap<String,MessageQueue> qmap = null;
        int attempts = 0;
        Exception te = null;
        Channel ch = null;

        // attempt to get prefixed name (either the default or user set)
        name = modifiedName(name); 

        // first check if already in the thread cache...
        qmap = threadQMap.get();
        if (qmap != null) messageQueue = qmap.get(name);

        // if we haven't found it, attempt to "createQueue" on the server...
        if (messageQueue == null)
        {
            // The attempt count only rises when a channel was obtained, so a null channel loops
            // again without using up a retry.
            do
            {
                if (ch == null) ch = getChannelPrivate();
                if (ch != null)
                {
                    attempts++;
                    te = null;
                    try 
                    {
                        if (create)
                        {
                            if (LOG.isDebugEnabled())
                                LOG.info("Declaring queue: " + name + " on host: " + toString());
                            // Declared durable, not exclusive, not auto-delete; the durable
                            // argument of this method is not used for this.
                            ok = ch.queueDeclare(name, true, false, false, null);
                        }
                        else ok = ch.queueDeclarePassive(name);
                    }
                    catch (Exception e)
                    {
                        if (!isIgnoreRetryException(e))
                        {
                            LOG.severe("Unable to get queue: " + name + " on host: " + 
                                toString() + " [" + e.getMessage() + "]");
                            te = e;
                        }
                        else if (LOG.isDebugEnabled())
                            LOG.info("Unable to get queue: " + name + " on host: " + 
                                toString() + " [" + e.getMessage() + "]");
                        // Any failure drops this thread's queue cache and reconnects before the
                        // next try.
                        reset();
                        ch = null;
                    }
                }
                else LOG.severe("getQueue(" + (name != null ? name : "") + ") NO CHANNEL");

                // didn't ack, or got an Exception
            } while (((ok == null) || (te != null)) && (attempts < maxRetries));
            
            // Ignorable failures are not thrown, but running out of retries without an ack is.
            if (te != null) throw te;
            if (ok == null) throw new IOException("Unable to get queue: " + name + " on host: " + toString());

            // got an server Ack, so add to the cache (a reset during the tries dropped the old map)...
            messageQueue = newNamedMessageQueue(name);
            qmap = threadQMap.get();
            if (qmap == null)
            {
                qmap = new HashMap<String, MessageQueue>();
                threadQMap.set(qmap);
            }
            qmap.put(name, messageQueue);
        }
        return messageQueue;
    }

    // create a new MQMessageQueue
    public MQMessageQueue newNamedMessageQueue(final String queueName)
    {
        return new MQMessageQueue(this, queueName);
    }

    // close any thread channels
    @Override
    public void close()
    {
        // Only the calling thread's queues are closed, because the map is thread-local.
        synchronized (syncLock)
        {
            try
            {
                synchronized (syncLock)
                {
                    HashMap<String, MessageQueue> map = threadQMap.get();
                    if (map != null)
                    {
                        for (MessageQueue mq : map.values())
                        {
                            try { mq.close(); }
                            catch (Throwable t) {}
                        }
                        map.clear();
                    }
                }
            }
            catch (Throwable t)
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("close() EXCEPTION: " + t.getMessage());
            }
            finally { threadQMap.set(null); }
        }
    }

    /**
     * Matched by message text because the client reports closed channels and clean shutdowns with
     * several different messages; any ShutdownSignalException cause also counts.
     */
    public static boolean isIgnoreRetryException(Exception e)
    {
        boolean ret = false;
        if (e != null)
        {
            // just check string as there are several different message when it occurs
            if ((e.getMessage() != null) && 
                e.getMessage().contains("Attempt to use closed channel"))
            {
                ret = true;
            }
            else
            {
                // check the cause for the one variant
                Throwable cause = e.getCause();
                if ((cause != null) && (cause.getMessage() != null) &&
                    cause.getMessage().contains("clean connection shutdown"))
                {
                    ret = true;
                }
                else
                {
                    if ((cause != null) && 
                        ((cause instanceof ShutdownSignalException) ||
                         ((cause.getMessage() != null) && cause.getMessage().contains("clean channel shutdown"))))
                        ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Close thread resources when collected
     */
    @Override
    protected void finalize() throws Throwable
    {
        try { close(); }
        catch (Throwable t) {}
        try { super.finalize(); }
        catch (Throwable t) {}
    }
}
