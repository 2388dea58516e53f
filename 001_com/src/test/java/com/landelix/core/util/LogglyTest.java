/*
 * Stands up a local HTTP endpoint as a Loggly input and checks that records from Log reach it as
 * JSON carrying the formatted message, logger name, level and extra fields. A global field
 * survives Loggly.clear while one added with Loggly.add does not; the finally block takes the
 * handler off the root logger and stops the server.
 */
package com.landelix.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Test;

public class LogglyTest {
    /**
     * Log names its logger after the class that builds it, here LogglyTest, which the posted
     * logger field is checked against.
     */
    private static final Log LOG = new Log();

    @Test
    public void linesReachTheInputWithGlobalAndThreadFields() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, read back to build the input URL.
        HttpServer input = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        input.createContext("/inputs/token", exchange -> {
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            // Only bodies containing "probe" are queued, so other records posted from this JVM do
            // not disturb the polls.
            if (body.contains("probe")) {
                received.add(body);
            }
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        input.start();
        try {
            Loggly.enable("http://localhost:" + input.getAddress().getPort() + "/inputs/token");
            Loggly.addGlobal("app", "landelix");
            Loggly.add("job", 7);
            LOG.info("probe %d", 1);
            // poll gives null after ten seconds without a post, and the next line then fails with
            // a NullPointerException rather than an assertion message.
            String first = received.poll(10, TimeUnit.SECONDS);
            assertTrue(first, first.contains("\"message\":\"probe 1\""));
            assertTrue(first, first.contains("\"logger\":\"" + LogglyTest.class.getName() + "\""));
            assertTrue(first, first.contains("\"app\":\"landelix\"") && first.contains("\"job\":7"));

            Loggly.clear();
            LOG.warn("probe %s", "two");
            String second = received.poll(10, TimeUnit.SECONDS);
            assertTrue(second, second.contains("\"message\":\"probe two\"") && second.contains("\"level\":\"WARNING\""));
            assertTrue(second, second.contains("\"app\":\"landelix\""));
            assertFalse(second, second.contains("\"job\""));
        } finally {
            // Every LogglyHandler is taken off the root logger so later tests do not post to the
            // stopped server.
            for (Handler h : Logger.getLogger("").getHandlers()) {
                if (h instanceof LogglyHandler) {
                    Logger.getLogger("").removeHandler(h);
                }
            }
            input.stop(0);
        }
    }
}
