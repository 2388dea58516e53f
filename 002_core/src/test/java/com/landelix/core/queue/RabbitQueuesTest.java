/*
 * Exercises the RabbitMQ queue classes against a live broker. The provider-built connection scopes
 * queue names with the BM.dev. prefix, and closing its per-thread channel decides which messages
 * come back. The tests also cover exchange binding, deletion, object queues carrying JSON beans,
 * the shoveler that moves overflow from one queue to another, and the redirector built on it.
 * Queue names are made unique with nanoTime, and deleteQueues removes both after every test. The
 * shoveler tests find the background thread by its name and wait for it to end.
 */
package com.landelix.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landelix.core.providers.MQConnectionProvider;
import com.landelix.core.queue.rabbitmq.BaseMQConnection;
import com.landelix.core.queue.rabbitmq.MQConnection;
import com.landelix.core.queue.rabbitmq.MQMessageQueue;
import com.landelix.core.queue.rabbitmq.QueueRedirector;

import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.junit.After;
import org.junit.Test;

import stubs.SilentHost;

/**
 * Runs against the RabbitMQ node that services.sh starts on localhost:5673.
 */
public class RabbitQueuesTest {
    private static final String HOST = "localhost:5673";
    /**
     * JUnit makes a new instance for each test, so each test gets its own provider-built
     * connection and its own queue names.
     */
    private final QueueServerConnection conn = new MQConnectionProvider(HOST, "dev").get();
    private final String source = "source" + System.nanoTime();
    private final String target = "target" + System.nanoTime();

    /**
     * Deletes both names whether or not the test created them, then closes the connection, as
     * conn.close() is also used for this thread's channel below.
     */
    @After
    public void deleteQueues() throws Exception {
        conn.delete(source);
        conn.delete(target);
        conn.close();
    }

    /**
     * Each step relies on the queue state left by the one before, so the order of put, get, ack,
     * close, purge, bind and delete matters.
     */
    @Test(timeout = 120000)
    public void putGetAckSizePurgeBindDelete() throws Exception {
        assertTrue(conn instanceof SynchronizedConnection);
        MessageQueue q = conn.createQueue(source);
        // Names are scoped by the provider's environment: with environment dev, source123 becomes
        // BM.dev.source123.
        assertEquals("BM.dev." + source, q.getName());
        q.put("one");
        q.put("two");
        waitFor(q, 2);
        Message m = q.getMessage();
        assertEquals("one", m.getBody());
        assertTrue(m.ack());
        // q.get returns only the body, so that delivery is acked through the queue, not through a
        // Message.
        assertEquals("two", q.get());
        assertTrue(q.ack());

        // acked messages do not come back once this thread's channel is closed
        conn.close();
        q = conn.getQueue(source);
        // Had either ack not reached the broker, closing the channel would have requeued that
        // message and the size would not be 0.
        assertEquals(0, q.getSize());
        q.put("three");
        waitFor(q, 1);
        // a message got on a channel that has closed since can't be acked, and comes back
        Message three = q.getMessage();
        conn.close();
        // ack reports false rather than throwing once its channel is gone, and the broker requeues
        // the unacked message, so the size returns to 1.
        assertFalse(three.ack());
        waitFor(q, 1);
        // purge takes the unscoped name and empties the scoped queue that q still reads.
        conn.purge(source);
        assertEquals(0, q.getSize());

        String exchange = "exchange" + System.nanoTime();
        // Binds the queue to a new exchange under routing key "route"; a raw publish with that key
        // must arrive in the queue.
        conn.bind(source, exchange, "route");
        conn.getChannel().basicPublish(exchange, "route", null, "routed".getBytes());
        waitFor(q, 1);
        assertEquals("routed", q.get());

        conn.delete(source);
        try {
            // queueDeclarePassive throws for a queue the broker lacks, which shows delete reached
            // the broker.
            conn.getChannel().queueDeclarePassive(q.getName());
            fail("the queue must be gone");
        } catch (Exception expected) {
        }
        try {
            // getQueue must check that the queue exists rather than declare it.
            conn.getQueue("missing" + System.nanoTime());
            fail("a queue the broker lacks must not be handed out");
        } catch (Exception expected) {
        }
    }

    @Test
    public void channelsOfABaseConnectionShareOneConnection() throws Exception {
        // After a reset, the channel must still belong to the same underlying Connection; the test
        // closes that Connection itself because nothing else will.
        BaseMQConnection base = new BaseMQConnection(HOST);
        Connection first = base.getChannel().getConnection();
        base.reset();
        assertSame(first, base.getChannel().getConnection());
        first.close();
    }

    @Test
    public void providerRefusesAMalformedHost() {
        try {
            // The malformed port must make the constructor throw rather than leave a provider with
            // no connection.
            new MQConnectionProvider("localhost:56x73", "dev");
            fail("the provider must not stand with no connection");
        } catch (RuntimeException expected) {
        }
    }

    @Test(timeout = 60000)
    public void channelRequestFailsWhileTheBrokerIsDown() throws Exception {
        try {
            // No broker listens on port 1, so getChannel must fail with IOException; the timeout
            // bounds how long the attempt may take.
            new MQConnection("localhost:1").getChannel();
            fail("no channel without a broker");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 60000)
    public void connectGivesUpOnAHostThatNeverAnswers() throws Exception {
        try (SilentHost silent = new SilentHost()) {
            // Against the silent host, getConnection must give up and return null within the 60
            // second timeout.
            assertNull(new MQConnection("localhost:" + silent.getPort()).getConnection());
        }
    }

    @Test
    public void objectQueueCarriesJsonBeans() throws Exception {
        ObjectConnection<Bean> objects = new ObjectConnection<Bean>(HOST, Bean.class);
        // object queues are neither declared nor scoped by the connection
        objects.getChannel().queueDeclare(source, false, false, true, null);
        @SuppressWarnings("unchecked")
        ObjectMessageQueue<Bean> q = (ObjectMessageQueue<Bean>) objects.getQueue(source);
        Bean bean = new Bean();
        // The quotes in the name must be escaped in the JSON, so the round trip also checks
        // escaping.
        bean.setName("probe \"7\"");
        bean.setCount(7);
        assertTrue(q.putObject(bean));
        waitFor(q, 1);
        assertEquals(bean, q.getObject());
        // An empty object queue gives null rather than blocking.
        assertNull(q.getObject());
        objects.close(true);
    }

    @Test
    public void shovelerMovesTheOverflow() throws Exception {
        MessageQueue src = conn.createQueue(source);
        MessageQueue tgt = conn.createQueue(target);
        for (int i = 0; i < 5; i++) {
            src.put("m" + i);
        }
        // the shoveler looks at the size once and then rests, so the puts must have arrived
        waitFor(src, 5);
        // With a limit of 2, the shoveler moves the overflow above 2 in order. Of m0 to m4, three
        // go to the target and two stay, so m0 heads the target.
        QueueShoveler shoveler = QueueShoveler.createShoveler(conn, source, target, 2);
        waitFor(tgt, 3);
        assertEquals(2, src.getSize());
        assertEquals("m0", tgt.get());
        shoveler.stopShovelThread();
        // The shoveler thread is named after the scoped queues, e.g. "BM.dev.source1 ->
        // BM.dev.target1 Shoveler Thread".
        assertThreadEnds(src.getName() + " -> " + tgt.getName() + " Shoveler Thread");
    }

    @Test
    public void redirectorSendsTheSourceToTheTarget() throws Exception {
        MQMessageQueue src = (MQMessageQueue) conn.createQueue(source);
        MQMessageQueue tgt = (MQMessageQueue) conn.createQueue(target);
        src.put("waiting");
        waitFor(src, 1);
        QueueRedirector redirector = new QueueRedirector(src, tgt);
        // redirect moves the one waiting message to the target and sends what is published for src
        // on the Redirects exchange there too. After the publish below, the target holds 2 and the
        // source 0.
        redirector.redirect();

        conn.getChannel().basicPublish("Redirects", src.getName(), null, "redirected".getBytes());
        waitFor(tgt, 2);
        assertEquals(0, src.getSize());

        redirector.stopRedirect();
        assertThreadEnds(src.getName() + " -> " + tgt.getName() + " Shoveler Thread");
        // RabbitMQ 3 refuses both the unbind and the rebind on the default exchange, so the
        // source never stopped taking its own messages
        // and the target no longer takes what is sent for the source through the redirect exchange
        conn.getChannel().basicPublish("Redirects", src.getName(), null, "after".getBytes());
        conn.getChannel().basicPublish("", src.getName(), null, "direct".getBytes());
        waitFor(src, 1);
        assertEquals("direct", src.get());
        assertEquals(2, tgt.getSize());
    }

    @Test(timeout = 60000)
    public void connectionStaysUsableWhenTheShovelerResetsAtOnce() throws Exception {
        // a connection of its own, so that deleteQueues can't wait on a deadlocked one
        QueueServerConnection own = new MQConnectionProvider(HOST, "dev").get();
        MQMessageQueue src = (MQMessageQueue) own.createQueue(source);
        MQMessageQueue tgt = (MQMessageQueue) own.createQueue(target);
        own.delete(source);
        QueueRedirector redirector = new QueueRedirector(src, tgt);
        // the missing source closes this thread's channel, and the shoveler's size check fails
        redirector.redirect();
        // this thread resets its closed channel while the shoveler rests inside its own reset
        Thread shoveler = thread(src.getName() + " -> " + tgt.getName() + " Shoveler Thread");
        StackTraceElement[] stack = shoveler.getStackTrace();
        // Polls until the shoveler's top frame is a sleep called from within
        // BaseMQConnection.reset. If the two resets blocked each other, this loop or the size call
        // below would hang until the 60 second timeout.
        while (!stack[0].getMethodName().startsWith("sleep")
                || !Arrays.toString(stack).contains("BaseMQConnection.reset")) {
            Thread.sleep(10);
            stack = shoveler.getStackTrace();
        }
        // A size call from this thread must still work while the shoveler sits in its reset.
        assertEquals(0, tgt.getSize());
        redirector.stopRedirect();
    }

    private static void assertThreadEnds(String name) throws Exception {
        // Fails if the named thread is still alive after 40 seconds.
        Thread t = thread(name);
        // the shoveler sees the stop once its 30 second rest is over
        t.join(40000);
        assertFalse(t.isAlive());
    }

    /**
     * Scans all live threads and returns the first one with exactly this name; when none has it,
     * the result is an AssertionError, never null.
     */
    private static Thread thread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        throw new AssertionError("no thread " + name);
    }

    /**
     * Polls every 50 ms for up to 10 seconds until the size is exactly the wanted one, so a queue
     * that overshoots keeps waiting and then fails.
     */
    private static void waitFor(MessageQueue q, int size) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (q.getSize() != size) {
            if (System.currentTimeMillis() > end) {
                fail(q.getName() + " holds " + q.getSize() + ", not " + size);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Bean for the object queue test, with a no-argument constructor and getter and setter pairs
     * for its two fields. equals compares both name and count, so the object got back can be
     * checked against the one put.
     */
    public static class Bean {
        private String name;
        private int count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Bean && Objects.equals(name, ((Bean) o).name) && count == ((Bean) o).count;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, count);
        }
    }
}
