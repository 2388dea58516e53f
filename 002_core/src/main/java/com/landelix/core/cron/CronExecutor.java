/*
 * Runs tasks on cron schedules on top of a scheduled thread pool. Each registration starts a loop
 * task that holds one pool thread for as long as the schedule lasts. The loop computes the next
 * firing time, queues the real task as a one-shot delayed run and sleeps until that time, then
 * repeats. The core pool size goes up by one for each registration and down when its loop ends, so
 * the loops don't take the threads the delayed runs need.
 */
package com.landelix.core.cron;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;

public class CronExecutor extends ScheduledThreadPoolExecutor
{
    public CronExecutor(int corePoolSize)
    {
        super(corePoolSize);
    }

    public CronExecutor(int corePoolSize, ThreadFactory threadFactory)
    {
        super(corePoolSize, threadFactory);
    }

    public CronExecutor(int corePoolSize, RejectedExecutionHandler handler)
    {
        super(corePoolSize, handler);
    }

    public CronExecutor(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler)
    {
        super(corePoolSize, threadFactory, handler);
    }

    /**
     * Returns at once, because the firing loop runs on a pool thread.
     */
    public void schedule(final Runnable task, final CronExpression expression)
    {
        setCorePoolSize(getCorePoolSize() + 1);

        // schedule the next run here
        Runnable scheduleTask = new Runnable() {
            public void run() {
                Date now = new Date();
                Date time = expression.getNextValidTimeAfter(now);

                try {
                    while (time != null) {
                        // The run is queued before the sleep, so it starts on time however late
                        // this thread wakes; at 10:00:30 with a per-minute expression the delay is
                        // 30000 ms.
                        schedule(task, time.getTime() - now.getTime(), TimeUnit.MILLISECONDS);
                        // Repeats the sleep until the clock reaches the firing time, which covers
                        // early wake-ups.
                        while (now.before(time)) {
                            Thread.sleep(time.getTime() - now.getTime());
                            now = new Date();
                        }
                        // Here now is at or past the firing time, so the next time is strictly
                        // later and the same firing is never queued twice; a null result means
                        // there are no further times and ends the loop.
                        time = expression.getNextValidTimeAfter(now);
                    }
                } catch (RejectedExecutionException ignored) {
                } catch (CancellationException ignored) {
                } catch (InterruptedException ignored) {
                } finally {
                    // the loop's thread is done, so its slot goes back
                    setCorePoolSize(getCorePoolSize() - 1);
                }
            }
        };

        execute(scheduleTask);
    }
}
