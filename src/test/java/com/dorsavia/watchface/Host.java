package com.dorsavia.watchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.companion.WatchFaceCompanion;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import com.dorsavia.watchface.activity.SpecializedCompanionConfigActivity;
import com.dorsavia.watchface.service.SpecializedWatchFaceService;
import com.dorsavia.watchface.service.WeatherRequestJobService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Does the part of Android and the Wear system that starts the app's services, engine, job and screen. */
public class Host {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread's work until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the watch face and its engine on a square or round screen, made visible. */
    public static CanvasWatchFaceService.Engine startWatchFace(boolean round) {
        SpecializedWatchFaceService service = Robolectric.setupService(SpecializedWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    /** Runs the weather job that the scheduler queued, as the system does. */
    public static WeatherRequestJobService startScheduledJob() {
        JobScheduler jobScheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int jobId = jobScheduler.getAllPendingJobs().get(0).getId();
        WeatherRequestJobService jobService = Robolectric.setupService(WeatherRequestJobService.class);
        jobService.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null));
        return jobService;
    }

    /** The watch's node id, as the phone's companion app finds it. */
    public static String watchNodeId() {
        GoogleApiClient client = new GoogleApiClient.Builder(context()).addApi(Wearable.API).build();
        client.blockingConnect(30, TimeUnit.SECONDS);
        return Wearable.NodeApi.getConnectedNodes(client).await(30, TimeUnit.SECONDS).getNodes().get(0).getId();
    }

    /** Opens the settings screen as the companion app does, with the watch's node id when given. */
    public static ActivityController<SpecializedCompanionConfigActivity> openSettings(String peerId) {
        Intent intent = new Intent(context(), SpecializedCompanionConfigActivity.class);
        if (peerId != null) {
            intent.putExtra(WatchFaceCompanion.EXTRA_PEER_ID, peerId);
        }
        ActivityController<SpecializedCompanionConfigActivity> controller =
                Robolectric.buildActivity(SpecializedCompanionConfigActivity.class, intent).setup();
        idle();
        return controller;
    }
}
