/*
 * Drives QueueServerConnection against a local RabbitMQ node. Each test works on a queue whose
 * name is unique per instance, and the After hook deletes that queue and closes the connection so
 * nothing is left behind. Cases cover put, get and ack with queue sizes, purge and delete, a
 * consumer thread acking what a reader accepts, and three failure paths: a malformed host, no
 * broker, and a host that never answers.
 */
package com.landelix.core.queue.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.landelix.core.providers.MQConnectionProvider;
import com.landelix.core.queue.Message;
import com.landelix.core.queue.MessageQueue;
import com.landelix.core.queue.QueueConsumer;
import com.landelix.core.queue.QueueReader;
import com.landelix.core.queue.QueueServerChannel;
import com.landelix.core.queue.QueueServerConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubs.SilentHost;

/**
 * Runs against the RabbitMQ node that services.sh starts on localhost:5672.
 */
public class MQConnectionTest {
    /**
     * The host list is separated by ';', and the two strings after it become the "bm.dev." prefix
     * the queue names carry.
     */
    private final QueueServerConnection conn = new MQConnectionProvider("localhost;otherhost", "bm", "dev").get();
    /**
     * The nanoTime suffix keeps this queue apart from those of earlier runs or other instances.
     */
    private final String name = "jobs" + System.nanoTime();

    @After
    public void deleteQueue() throws Exception {
        // Runs after every test, including one that already deleted the queue, so delete has to
        // accept a queue that is gone.
        conn.delete(name);
        conn.close();
    }

    @Test
    public void putGetAckSizePurgeDelete() throws Exception {
        MessageQueue q = conn.createQueue(name);
        assertEquals("bm.dev." + name, q.getName());
        assertEquals("bm.dev." + name, q.getFullName());
        q.put("one");
        q.put("two");
        // Sizes are polled with waitFor because the broker's count can lag the puts.
        waitFor(() -> q.getSize() == 2);
        Message m = q.getMessage();
        assertEquals("one", m.getBody());
        m.ack();
        // get hands back the body directly, and ack with no argument then acknowledges it on the
        // queue itself.
        assertEquals("two", q.get());
        q.ack();
        q.close();

        // acked messages do not come back once the channel that got them is closed
        MessageQueue again = conn.getQueue(name);
        assertEquals(0, again.getSize());
        again.put("three");
        waitFor(() -> again.getSize() == 1);
        // a queue got from a channel without acknowledgements keeps nothing back once it closes
        QueueServerChannel channel = conn.getChannel();
        // With false the channel takes messages without acknowledgement, so closing it returns
        // nothing and the size stays 0.
        assertEquals("three", channel.getQueue(name, false).get());
        channel.close();
        assertEquals(0, again.getSize());
        again.put("four");
        waitFor(() -> again.getSize() == 1);
        // purge drops the waiting message without any get.
        conn.purge(name);
        assertEquals(0, again.getSize());
        again.close();

        conn.delete(name);
        try {
            // After delete, getQueue throws rather than making the queue again.
            conn.getQueue(name);
            fail("a missing queue must not be found");
        } catch (Exception expected) {
        }
    }

    @Test
    public void consumerAcksWhatTheReaderAccepts() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        QueueReader reader = new QueueReader() {
            // The reader declares its queue on the consumer's own channel.
            public MessageQueue setupQueue(QueueServerChannel channel) throws Exception {
                return channel.createQueue(name);
            }

            public boolean processMessage(QueueServerChannel channel, String message) {
                seen.add(message);
                // Returning false for "refused" leaves that message unacked while the others are
                // acked.
                return !message.equals("refused");
            }
        };
        MessageQueue q = conn.createQueue(name);
        q.put("a");
        q.put("refused");
        q.put("b");

        final QueueConsumer consumer = conn.createConsumer(reader);
        // run blocks until stopped, so it gets its own thread; an interrupt simply ends it.
        Thread thread = new Thread(() -> {
            try {
                consumer.run();
            } catch (InterruptedException ignored) {
            }
        });
        thread.start();
        waitFor(() -> seen.size() == 3);
        assertEquals(Arrays.asList("a", "refused", "b"), seen);

        // After stop the consumer still handles one more message, "last", before run returns;
        // join's ten-second bound catches a run that never ends.
        consumer.stop();
        q.put("last");
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals("last", seen.get(3));

        // the refused message was never acked, so it returns when the consumer's channel closes
        waitFor(() -> q.getSize() == 1);
        assertEquals("refused", q.get());
        q.close();
    }

    @Test
    public void providerRefusesAMalformedHost() {
        try {
            // The constructor fails on a port with letters in it instead of leaving a provider
            // with no connection.
            new MQConnectionProvider("localhost:56x72", "bm", "dev");
            fail("the provider must not stand with no connection");
        } catch (RuntimeException expected) {
        }
    }

    @Test(timeout = 60000)
    public void channelRequestFailsWhileTheBrokerIsDown() throws Exception {
        try {
            // Nothing listens on port 1, so getChannel must throw IOException; the timeout bounds
            // any retrying.
            new MQConnection("localhost:1").getChannel();
            fail("no channel without a broker");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 60000)
    public void connectGivesUpOnAHostThatNeverAnswers() throws Exception {
        try (SilentHost silent = new SilentHost()) {
            // getConnection must give up and return null for a host that never answers; the
            // 60-second timeout fails the test if it hangs instead.
            assertNull(new MQConnection("localhost:" + silent.getPort()).getConnection());
        }
    }

    interface Check {
        boolean done() throws Exception;
    }

    /**
     * Polls every 50 ms for up to ten seconds and fails the test on timeout; an exception from the
     * check ends the wait at once.
     */
    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }
}
