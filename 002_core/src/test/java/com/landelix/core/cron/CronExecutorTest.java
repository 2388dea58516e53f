/*
 * Checks that a CronExecutor with one thread runs a task on each match of an every-second cron
 * expression, and that it stops running the task once shut down.
 */
package com.landelix.core.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.CronExpression;

public class CronExecutorTest {
    @Test
    public void taskRunsOnEveryMatchUntilShutdown() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        CronExecutor cron = new CronExecutor(1);
        cron.schedule(runs::incrementAndGet, new CronExpression("* * * * * ?"));
        // Waits up to ten seconds for three runs, polling every 50 ms, so a slow machine still
        // passes.
        long end = System.currentTimeMillis() + 10000;
        while (runs.get() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("ran " + runs.get() + " times", runs.get() >= 3);

        cron.shutdownNow();
        assertTrue(cron.awaitTermination(5, TimeUnit.SECONDS));
        int after = runs.get();
        // 1.5 seconds is longer than one cron period, so any run still scheduled after shutdown
        // would show up as a changed count.
        Thread.sleep(1500);
        assertEquals(after, runs.get());
    }
}
