package com.dorsavia.watchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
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
import com.dorsavia.watchface.common.SpecializedDataMapUtils;
import com.dorsavia.watchface.common.WeatherData;
import com.dorsavia.watchface.service.SpecializedWatchFaceService;
import com.dorsavia.watchface.service.WeatherRequestJobService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Does the part of Android and of the Wear system that starts the app's services, watch face engine,
 * job and settings screen, and stops them again after each test (the data layer is one per process).
 */
public class Host {
    /**
     * Undo actions in start order; tearDown runs them newest first.
     */
    private static final List<Runnable> stops = new ArrayList<Runnable>();

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread's work until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline, so results posted from other threads, such as data layer callbacks,
        // get real time to arrive.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            // Gives background threads time to post their results before the next idle.
            Thread.sleep(10);
        }
    }

    public static void idle() {
        // Runs only tasks already due on the main looper and does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Service> T startService(Class<T> serviceClass) {
        // Only onCreate runs, not onStartCommand; destroy is queued for tearDown.
        final ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        stops.add(controller::destroy);
        return controller.get();
    }

    /** Creates the watch face and its engine on a square or round screen, made visible. */
    public static CanvasWatchFaceService.Engine startWatchFace(boolean round) {
        // Order: create, insets with the screen shape, an empty properties bundle, then visible;
        // tearDown hides the engine again.
        final CanvasWatchFaceService.Engine engine = startService(SpecializedWatchFaceService.class).onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        // An empty bundle leaves every property flag unset.
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        stops.add(() -> engine.onVisibilityChanged(false));
        idle();
        return engine;
    }

    public static JobInfo pendingJob() {
        JobScheduler jobScheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Null when the job hasn't been scheduled, and jobParameters then throws.
        return jobScheduler.getPendingJob(WeatherRequestJobService.JOB_ID);
    }

    public static JobParameters jobParameters() {
        return new JobParameters(null, null, pendingJob().getId(), null, null, null, 0, false, false, false, null, null, null);
    }

    /** Runs the weather job that the scheduler queued, as the system does. */
    public static WeatherRequestJobService startScheduledJob() {
        WeatherRequestJobService jobService = startService(WeatherRequestJobService.class);
        // onStartJob is called directly; callers detect when it finishes through the shadow, as
        // StartApp does.
        jobService.onStartJob(jobParameters());
        return jobService;
    }

    public static GoogleApiClient client() {
        // Each call builds a new client and blocks up to 30 seconds to connect it.
        GoogleApiClient client = new GoogleApiClient.Builder(context()).addApi(Wearable.API).build();
        client.blockingConnect(30, TimeUnit.SECONDS);
        return client;
    }

    /** The watch's node id, as the phone's companion app finds it. */
    public static String watchNodeId() {
        // Takes the first connected node; an empty list throws IndexOutOfBoundsException.
        return Wearable.NodeApi.getConnectedNodes(client()).await(30, TimeUnit.SECONDS).getNodes().get(0).getId();
    }

    /** Opens the settings screen as the companion app does, with the watch's node id when given. */
    public static ActivityController<SpecializedCompanionConfigActivity> openSettings(String peerId) {
        Intent intent = new Intent(context(), SpecializedCompanionConfigActivity.class);
        // Passing null leaves out the extra, which is how the no-device case is tested.
        if (peerId != null) {
            intent.putExtra(WatchFaceCompanion.EXTRA_PEER_ID, peerId);
        }
        final ActivityController<SpecializedCompanionConfigActivity> controller =
                Robolectric.buildActivity(SpecializedCompanionConfigActivity.class, intent).setup();
        stops.add(() -> controller.pause().stop().destroy());
        idle();
        return controller;
    }

    /** The watch's /config item, read as the watch face reads it. */
    public static DataMap config() throws Exception {
        // A one-element array so the lambda can set it; the callback always delivers a non-null
        // map, which ends the wait.
        final DataMap[] config = new DataMap[1];
        SpecializedDataMapUtils.fetchConfigDataMap(client(), dataMap -> config[0] = dataMap);
        idleUntil(() -> config[0] != null);
        return config[0];
    }

    /** The watch's /weather/data item, read as the watch face reads it. */
    public static WeatherData weather() throws Exception {
        final WeatherData[] weather = new WeatherData[1];
        // A separate flag because null WeatherData is a valid answer meaning nothing is stored.
        final boolean[] fetched = new boolean[1];
        SpecializedDataMapUtils.fetchWeatherData(client(), weatherData -> {
            weather[0] = weatherData;
            fetched[0] = true;
        });
        idleUntil(() -> fetched[0]);
        return weather[0];
    }

    public static void tearDown() {
        // Reversed so later starts stop first, e.g. the engine is hidden before its service is
        // destroyed.
        Collections.reverse(stops);
        for (Runnable stop : stops) {
            stop.run();
        }
        stops.clear();
        // Lets main-thread work queued by the stops run before the next test.
        idle();
    }
}
