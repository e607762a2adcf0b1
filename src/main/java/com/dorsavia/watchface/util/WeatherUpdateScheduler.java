/*
 * Books the next weather job with JobScheduler and keeps the last update time in private shared
 * preferences. WeatherRequestJobService stores the time first and then calls scheduleNextUpdate,
 * which computes the delay from it.
 */
package com.dorsavia.watchface.util;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorsavia.watchface.service.WeatherRequestJobService;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Schedules {@link WeatherRequestJobService} runs and stores the time of the last weather update.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WeatherUpdateScheduler {
    private static final String PREFS_NAME = "weather_update_job";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    private JobScheduler jobScheduler;
    private Context appContext;
    private SharedPreferences prefs;

    public WeatherUpdateScheduler(Context context) {
        // Keeping the application context means this object does not hold on to the calling
        // service.
        appContext = context.getApplicationContext();
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces any pending job with one that runs once the update interval has passed since the last update.
     */
    public void scheduleNextUpdate() {
        // Cancelling first leaves only the new job pending under JOB_ID.
        cancelNextUpdate();
        long nowMillis = System.currentTimeMillis();
        long lastUpdateMillis = getLastUpdateTime();
        // The delay is what remains of the interval since the last update, floored at zero.
        // Example: a last update 20 minutes ago gives 40 minutes. With no stored time, the default
        // of 0 makes the elapsed time huge, so the job is due at once.
        long millisTilNextUpdate = Math.max(WeatherRequestJobService.JOB_INTERVAL_MILLIS - (nowMillis - lastUpdateMillis), 0);
        JobInfo job = new JobInfo.Builder(
                WeatherRequestJobService.JOB_ID, new ComponentName(appContext, WeatherRequestJobService.class))
                .setBackoffCriteria(WeatherRequestJobService.JOB_BACKOFF_INTERVAL_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR)
                .setMinimumLatency(millisTilNextUpdate)
                .setOverrideDeadline(millisTilNextUpdate + TimeUnit.SECONDS.toMillis(10))
                .build();
        int result = jobScheduler.schedule(job);
        if (result == JobScheduler.RESULT_SUCCESS) {
            Timber.i("Scheduled next weather update request in %d sec",
                    TimeUnit.MILLISECONDS.toSeconds(millisTilNextUpdate));
        } else {
            Timber.w("Failed to schedule next weather update request");
        }
    }

    public void cancelNextUpdate() {
        Timber.i("Canceled next weather update request");
        jobScheduler.cancel(WeatherRequestJobService.JOB_ID);
    }

    public long getLastUpdateTime() {
        // Returns 0 when nothing has been stored yet, which scheduleNextUpdate treats as overdue.
        return prefs.getLong(KEY_LAST_UPDATE_TIME, 0);
    }

    public void setLastUpdateTime(long timeMillis) {
        // commit writes synchronously before returning, so the stored time is in place when
        // scheduleNextUpdate reads it back.
        prefs.edit().putLong(KEY_LAST_UPDATE_TIME, timeMillis).commit();
    }
}
