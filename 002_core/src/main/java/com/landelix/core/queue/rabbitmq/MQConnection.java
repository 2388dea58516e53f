/*
 * Shares one broker connection across threads and gives each thread its own channel. The
 * connection is held in a volatile field and opened at most once at a time under syncLock; each
 * thread's channel is kept in a ThreadLocal and built by newChannel, which resets until the shared
 * connection yields one. Closing releases the calling thread's channel and queues, and closes the
 * shared connection only when asked to. A static accessor hands out a single instance for the
 * process.
 */
package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.QueueServerConnection;
import com.landelix.core.util.Log;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

public class MQConnection extends BaseMQConnection implements QueueServerConnection
{
    private static final Log LOG = new Log();
    /**
     * Lazily created process-wide instance, guarded by the synchronized accessor.
     */
    private static MQConnection globalMQConnection = null;

    private volatile Connection cachedConn;
    private final ThreadLocal<Channel> threadChannel = new ThreadLocal<Channel>();

    // Return a MQConnection attached to the given cluster
    public static synchronized MQConnection getGlobalConnection(final String queueHosts) throws Exception
    {
        LOG.info("getGlobalConnection() queueHosts = %s", queueHosts);
        // Only the first call's hosts are used; later calls get the existing instance whatever
        // hosts they pass.
        if (globalMQConnection == null) globalMQConnection = new MQConnection(queueHosts);
        return globalMQConnection;
    }

    public MQConnection(final String queueHosts) throws Exception
    {
        super(queueHosts);
    }
    
    // Get a new connection or reuse the currently cached connection
    @Override
    public Connection getConnection(Address[] hosts)
    {
        // Reads the volatile field once, so the lock is taken only when there is no open
        // connection. The check is repeated inside the lock so that two threads never both open
        // one. A failed connect leaves the field null, and the null is returned.
        Connection conn = cachedConn;
        if ((conn == null) || !conn.isOpen())
        {
            synchronized (syncLock)
            {
                if ((cachedConn == null) || !cachedConn.isOpen())
                {
                    cachedConn = super.getConnection(hosts);
                }
                conn = cachedConn;
            }
        }
        return conn;
    }

    @Override
    protected Channel newChannel() throws Exception
    {
        Channel ch = null;
        Exception te = null;
        if (LOG.isDebugEnabled()) LOG.debug("newChannel() BEGIN");
        // Retries with no limit until the cached connection produces a channel, resetting after
        // each failure; a reset that can't connect throws.
        do
        {
            // The loop exits only when there was no exception and both the cached connection and
            // the channel are non-null.
            te = null;
            synchronized (syncLock)
            {
                try
                {
                    // try to use the cached connection (which if not set connects)
                    if ((cachedConn == null) || !cachedConn.isOpen()) reset();
                    if (cachedConn != null) ch = cachedConn.createChannel();
                }
                catch (Exception e)
                {
                    LOG.severe("Error getting channel", e);
                    te = e;
                    reset();    // error, reconnect to the qm
                }
            }
        } while ((te != null) || (cachedConn == null) || (ch == null));
        if (LOG.isDebugEnabled()) LOG.debug("newChannel() END " + 
            "ch = " + (ch!=null?ch.toString():"null"));
        return ch;
    }

    @Override
    public Channel getChannel() throws Exception
    {
        // A closed thread channel gets replaced here. The base getOpenChannel resets, that reset's
        // close() clears this thread's ThreadLocal, and the next getChannelPrivate builds a fresh
        // channel.
        return getOpenChannel();
    }

    // get the Channel cached for this thread (create one if not set)
    @Override
    protected Channel getChannelPrivate() throws Exception
    {
        // Channels are never shared between threads. The lock is taken only when this thread has
        // none yet.
        Channel ch = threadChannel.get();
        if (ch == null)
        {
            synchronized (syncLock)
            {
                ch = threadChannel.get();
                if (ch == null)
                {
                    ch = newChannel();
                    threadChannel.set(ch);
                }
            }
        }
        return ch;
    }
  
    @Override
    public void close()
    {
        close(false);
    }

    /**
     * With false, the shared connection stays open for other threads; with true, it is closed and
     * cleared as well.
     */
    public void close(boolean closeConn)
    {
        synchronized (syncLock)
        {
            // close the open channel
            if (threadChannel != null) 
            {
                Channel ch = null;
                try 
                { 
                    ch = threadChannel.get();
                    if (ch != null) ch.close(); 
                }
                catch (Throwable t) {}
                finally 
                { 
                    // Errors from closing the channel are swallowed, but the ThreadLocal is still
                    // cleared, so the next call makes a new channel.
                    if (ch != null)
                    {
                        ch = null;
                        threadChannel.set(null); 
                    }
                }
            }
            // Closes this thread's cached queues and drops its queue map.
            try { super.close(); }
            catch (Exception ioe) 
            { 
                LOG.warn("close() Exception: ", ioe); 
            }
            finally
            {
                // then close the cached connection
                if (closeConn && (cachedConn != null)) 
                {
                    try 
                    { 
                        // The new Exception is logged only to record the caller's stack trace.
                        if (LOG.isDebugEnabled()) LOG.debug("Closing Queue Connection", new Exception());
                        cachedConn.close();
                    }
                    catch (Throwable t) 
                    {
                        if (LOG.isDebugEnabled())
                            LOG.debug("close()  CONN EXCEPTION: " + t.getMessage());
                    }
                    finally
                    {
                        cachedConn = null;
                    }
                }
            }
        }
    }
 
    @Override
    protected void finalize() throws Throwable
    {
        // Passes true so that collection also closes the shared connection.
        try { close(true); }
        catch (Throwable t) {}
        try { super.finalize(); }
        catch (Throwable t) {}
    }
}
