/*
 * Runs one weather refresh as a scheduler job. onStartJob hands the work to a worker thread, which
 * connects a Wearable client, registers a data listener, messages the first connected node and
 * then waits on a latch that the listener releases when a weather data item changes. The worker
 * reports back through jobSucceeded or jobFailed, and onStopJob also goes through jobFailed; both
 * are synchronized on the service, so a stop and a worker report cannot interleave. A static
 * counter limits retries, and when a run succeeds or the retries run out, the service records the
 * sync time and books the next run through WeatherUpdateScheduler.
 */
package com.dorsavia.watchface.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.dorsavia.watchface.common.SpecializedDataMapUtils;
import com.dorsavia.watchface.common.Utils;
import com.dorsavia.watchface.common.WeatherData;
import com.dorsavia.watchface.util.WeatherUpdateScheduler;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Job that asks the connected node for a weather update and waits for the weather data item to arrive.
 */
public class WeatherRequestJobService extends JobService {
    /**
     * Target gap between updates; scheduleNextUpdate measures it from the stored last-update time.
     */
    public static final long JOB_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Base backoff handed to the scheduler with a linear policy; it applies when a run finishes
     * asking for a retry.
     */
    public static final long JOB_BACKOFF_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * WeatherUpdateScheduler schedules and cancels by this id, so a new booking replaces the
     * pending one.
     */
    public static final int JOB_ID = 0;

    /**
     * How long the worker waits on the latch for the reply after the request was sent.
     */
    private static final long JOB_TIMEOUT_MINUTES = 5;

    /**
     * Static, so the count survives across service instances in the same process; it is reset to
     * zero on success or when retries run out.
     */
    private static int retryNum = 0;

    /**
     * With the check retryNum <= MAX_RETRIES, failures 1 to 4 are retried and the fifth gives up,
     * so one cycle makes at most five attempts.
     */
    private static final int MAX_RETRIES = 4;

    /**
     * Worker of the current run. cleanupJob sets it to null, which is how releaseIfStoppedWorker
     * tells a stopped run's worker from the live one.
     */
    private SendWeatherUpdateRequestThread weatherUpdateRequestThread;

    @Override
    public boolean onStartJob(JobParameters params) {
        Timber.i("start job %d retry #%d on thread id %d at %s", params.getJobId(), retryNum,
                Thread.currentThread().getId(), Utils.debugTime(System.currentTimeMillis()));
        weatherUpdateRequestThread = new SendWeatherUpdateRequestThread(this, params);
        weatherUpdateRequestThread.start();
        // The job is running asynchronously
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Timber.i("on stop job: " + params.getJobId());
        // The retry decision from jobFailed goes back to the scheduler as the reschedule flag;
        // here the worker is only interrupted and releases its client itself.
        return jobFailed(params, JobFailureReason.STOPPED_BY_SCHEDULER);
    }

    /**
     * Called only from the worker. A worker whose run was already stopped just releases its
     * client. Otherwise the client is released on this thread, the counter is reset and the next
     * run is booked a full interval from now.
     */
    private synchronized void jobSucceeded(JobParameters params) {
        if (releaseIfStoppedWorker()) {
            return;
        }
        Timber.i("trigger jobFinished on thread id %d @ %s", Thread.currentThread().getId(),
                Utils.debugTime(System.currentTimeMillis()));
        cleanupJob();
        retryNum = 0;
        jobFinished(params, false);
        markLastSyncAndScheduleNextUpdate();
    }

    /**
     * Only ERROR comes from the worker, so only then can the caller be a stale worker;
     * STOPPED_BY_SCHEDULER comes from onStopJob on the main thread. Example: a third failure in a
     * row makes retryNum 3, which is within MAX_RETRIES, so the job asks for a retry and keeps the
     * old last-update time; the fifth makes it 5, so the next run is booked an hour out and the
     * counter resets.
     */
    private synchronized boolean jobFailed(JobParameters params, JobFailureReason failureReason) {
        if (failureReason == JobFailureReason.ERROR && releaseIfStoppedWorker()) {
            return false;
        }
        Timber.i("job failed @ %s", Utils.debugTime(System.currentTimeMillis()));
        cleanupJob();

        retryNum++;
        boolean shouldRetryJob = shouldRetryJob();
        if (!shouldRetryJob) {
            markLastSyncAndScheduleNextUpdate();
            retryNum = 0;
        }

        if (failureReason != JobFailureReason.STOPPED_BY_SCHEDULER) {
            // When stopped by the scheduler, the retry decision is returned from onStopJob instead.
            jobFinished(params, shouldRetryJob);
        }
        return shouldRetryJob;
    }

    /**
     * From the worker this disconnects the client; from onStopJob it only interrupts the worker.
     * Clearing the field in both cases marks any still-running worker as stale.
     */
    private void cleanupJob() {
        if (weatherUpdateRequestThread != null) {
            weatherUpdateRequestThread.cleanupThread();
        }
        weatherUpdateRequestThread = null;
    }

    /**
     * On the worker of a job that the scheduler has already stopped, releases the worker's own
     * client and returns true: onStopJob reported that job, so the worker reports nothing.
     */
    private boolean releaseIfStoppedWorker() {
        if (Thread.currentThread() == weatherUpdateRequestThread) {
            return false;
        }
        ((SendWeatherUpdateRequestThread) Thread.currentThread()).cleanupThread();
        return true;
    }

    private boolean shouldRetryJob() {
        return retryNum <= MAX_RETRIES;
    }

    /**
     * Storing now as the last-update time makes scheduleNextUpdate wait the full
     * JOB_INTERVAL_MILLIS.
     */
    private void markLastSyncAndScheduleNextUpdate() {
        WeatherUpdateScheduler weatherUpdateScheduler = new WeatherUpdateScheduler(this);
        weatherUpdateScheduler.setLastUpdateTime(System.currentTimeMillis());
        weatherUpdateScheduler.scheduleNextUpdate();
    }

    /**
     * jobFailed treats the two reasons differently: only ERROR is checked for a stale worker, and
     * only ERROR calls jobFinished.
     */
    private enum JobFailureReason {
        ERROR,
        STOPPED_BY_SCHEDULER
    }

    /**
     * Thread that sends the weather update request and blocks until the response arrives or times out.
     */
    static class SendWeatherUpdateRequestThread extends Thread {
        /**
         * A count of one means a single weather item ends the wait; any further countDown calls
         * have no effect.
         */
        private CountDownLatch latch;
        private WeatherUpdateResponseListener weatherUpdateResponseListener;
        private GoogleApiClient mGoogleApiClient;
        private WeatherRequestJobService jobService;
        private JobParameters jobParams;

        SendWeatherUpdateRequestThread(WeatherRequestJobService jobService, JobParameters jobParams) {
            this.jobService = jobService;
            this.jobParams = jobParams;
            latch = new CountDownLatch(1); // num updates expected
            // The client is only built here; it is connected in run on the worker thread, because
            // blockingConnect must not be called on the main thread.
            mGoogleApiClient = new GoogleApiClient.Builder(jobService).addApi(Wearable.API).build();
        }

        @Override
        public void run() {
            // Each remote wait is capped at 30 seconds. A connect failure ends the run as an
            // ERROR, and cleanupThread still disconnects the client that never connected.
            ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);
            if (!connectionResult.isSuccess()) {
                jobService.jobFailed(jobParams, JobFailureReason.ERROR);
                return;
            }

            NodeApi.GetConnectedNodesResult result =
                    Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await(30, TimeUnit.SECONDS);
            List<Node> nodes = result.getNodes();
            // Only the first connected node is asked; with no node, the run fails.
            if (nodes != null && nodes.size() > 0) {
                // The listener is registered before the message goes out, so a quick reply is not
                // missed.
                setupWeatherResponseListener();
                String peerId = nodes.get(0).getId();
                MessageApi.SendMessageResult messageResult =
                        Wearable.MessageApi.sendMessage(
                                mGoogleApiClient, peerId, "/weather/update_request", null).await
                                (30, TimeUnit.SECONDS);
                // UNKNOWN_REQUEST_ID means the message was not sent, so the run fails without
                // waiting.
                if (messageResult.getRequestId() != MessageApi.UNKNOWN_REQUEST_ID) {
                    Timber.d("Sent weather update request to peer id: %s", peerId);
                    try {
                        boolean success = latch.await(JOB_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                        if (success) {
                            jobService.jobSucceeded(jobParams);
                            return;
                        }
                    } catch (InterruptedException e) {
                        // The interrupt comes from cleanupThread after onStopJob; falling through
                        // to jobFailed lets releaseIfStoppedWorker release the client.
                        Timber.w(e, "Interrupted while waiting for weather update response");
                    }
                }
            }
            // No node, message not sent, or no response before the timeout
            jobService.jobFailed(jobParams, JobFailureReason.ERROR);
        }

        private void setupWeatherResponseListener() {
            weatherUpdateResponseListener = new WeatherUpdateResponseListener(latch);
            Wearable.DataApi.addListener(mGoogleApiClient, weatherUpdateResponseListener);
        }

        public void cleanupThread() {
            if (Thread.currentThread() != this) {
                // On a stop the worker may still be using the client, so it is only woken here
                // and releases the client itself on its way out.
                interrupt();
                return;
            }
            // Only a connected client can remove the listener, but a client that failed to connect
            // or lost its connection is still disconnected.
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected() && weatherUpdateResponseListener != null) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, weatherUpdateResponseListener);
                    weatherUpdateResponseListener = null;
                }
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
        }




        /**
         * Counts down the {@code latch} once a changed weather data item is received.
         */
        static class WeatherUpdateResponseListener implements DataApi.DataListener {

            private CountDownLatch latch;

            WeatherUpdateResponseListener(CountDownLatch latch) {
                this.latch = latch;
            }

            @Override
            public void onDataChanged(DataEventBuffer dataEvents) {
                // Stops at the first changed item on /weather/data; deleted items and other paths
                // are ignored.
                for (DataEvent dataEvent : dataEvents) {
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }
                    DataItem dataItem = dataEvent.getDataItem();
                    if (dataItem != null && dataItem.getUri().getPath().equals("/weather/data")) {
                        // The parsed data is only logged; the wait ends on the countDown, not on
                        // the data's contents.
                        WeatherData weather = SpecializedDataMapUtils.retrieveWeatherDataFromDataItem(dataItem);
                        Timber.d(weather.toString());
                        latch.countDown();
                        break;
                    }
                }
            }
        }
    }
}
