/*
 * Tests how WeatherUpdateScheduler sets the job's delay from the last update time, and how
 * WeatherRequestJobService counts stopped runs before giving up for a full interval. The scheduler
 * and the running job share that last update time and the pending job, which Host exposes.
 */
package com.dorsavia.watchface.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;

import com.dorsavia.watchface.Host;
import com.dorsavia.watchface.util.WeatherUpdateScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeatherRequestJobServiceTest {
    /**
     * Ten seconds of tolerance for the time that passes between scheduling and the assertions.
     */
    private static final long SLACK = TimeUnit.SECONDS.toMillis(10);

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void nextRunWaitsForWhatIsLeftOfTheHourSinceTheLastUpdate() {
        WeatherUpdateScheduler scheduler = new WeatherUpdateScheduler(Host.context());
        scheduler.scheduleNextUpdate();
        // With no update recorded, the first run may start at once.
        assertEquals(0, Host.pendingJob().getMinLatencyMillis());

        scheduler.setLastUpdateTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(40));
        scheduler.scheduleNextUpdate();
        // 40 minutes since the last update leaves 20 of the hour: the job runs at least 20 minutes
        // later and at most 20 minutes plus ten seconds.
        assertEquals(TimeUnit.MINUTES.toMillis(20), Host.pendingJob().getMinLatencyMillis(), SLACK);
        assertEquals(TimeUnit.MINUTES.toMillis(20) + SLACK, Host.pendingJob().getMaxExecutionDelayMillis(), SLACK);
    }

    @Test
    public void aStoppedJobIsRetriedFourTimesThenWaitsAFullInterval() throws Exception {
        WeatherUpdateScheduler scheduler = new WeatherUpdateScheduler(Host.context());
        scheduler.scheduleNextUpdate();
        // No phone answers here, so the job's worker waits for the reply until the job is stopped.
        WeatherRequestJobService job = Host.startScheduledJob();
        final Thread[] worker = new Thread[1];
        // Waits until a SendWeatherUpdateRequestThread sits in TIMED_WAITING, so the stops below
        // reach a worker already blocked on the reply.
        Host.idleUntil(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof WeatherRequestJobService.SendWeatherUpdateRequestThread
                        && thread.getState() == Thread.State.TIMED_WAITING) {
                    worker[0] = thread;
                }
            }
            return worker[0] != null;
        });
        JobParameters params = Host.jobParameters();

        for (int failure = 1; failure <= 4; failure++) {
            // Returning true asks JobScheduler to retry, and each of these four stops leaves the
            // last update time at 0.
            assertTrue(job.onStopJob(params));
            assertEquals(0, scheduler.getLastUpdateTime());
        }
        // The stopped worker ends at once, without reporting the job or counting a failure again.
        worker[0].join(TimeUnit.SECONDS.toMillis(10));
        assertFalse(worker[0].isAlive());
        // The fifth stop gives up. It returns false, so there is no retry, sets the last update
        // time to now, and makes the next job wait the whole JOB_INTERVAL_MILLIS, all without
        // jobFinished being called.
        assertFalse(job.onStopJob(params));
        assertEquals(System.currentTimeMillis(), scheduler.getLastUpdateTime(), SLACK);
        assertEquals(WeatherRequestJobService.JOB_INTERVAL_MILLIS, Host.pendingJob().getMinLatencyMillis(), SLACK);
        assertFalse(shadowOf(job).getIsJobFinished());

        // The count starts again after giving up.
        assertTrue(job.onStopJob(params));
    }
}
