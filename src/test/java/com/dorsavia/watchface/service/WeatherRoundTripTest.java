/*
 * Round-trip tests of the weather request against a local OpenWeatherMap server. setUp points
 * WeatherApis at the server through a system property, shadows the location manager and starts
 * WeatherUpdateService. One test runs the scheduled job; the other sends the update request
 * message directly. Both compare the stored weather, as JSON without its update timestamp, with
 * the server's answer converted through ZipWeatherData.
 */
package com.dorsavia.watchface.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorsavia.watchface.Host;
import com.dorsavia.watchface.api.WeatherApi;
import com.dorsavia.watchface.api.WeatherApis;
import com.dorsavia.watchface.common.WeatherData;
import com.dorsavia.watchface.util.WeatherUpdateScheduler;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openweathermap.OpenWeatherMapServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

/** The watch's hourly weather request and the phone's answer. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRoundTripTest {
    private OpenWeatherMapServer weatherServer;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        weatherServer = OpenWeatherMapServer.start(0, Clock.fixed(Instant.parse("2026-06-21T15:00:00Z"), ZoneOffset.UTC));
        // Set before Host.startService, so the endpoint is already in place when the service
        // starts.
        System.setProperty(WeatherApis.ENDPOINT_PROPERTY, weatherServer.getEndpoint());
        // Robolectric's shadow lets the tests set the last known location and feed fixes to
        // registered listeners.
        locationManager = shadowOf((LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE));
        Host.startService(WeatherUpdateService.class);
    }

    @After
    public void tearDown() {
        Host.tearDown();
        weatherServer.stop();
    }

    /**
     * ageMillis moves the wall-clock time and the elapsed-realtime stamp back together, so the fix
     * is equally old by either; a negative age, such as -5000, dates it five seconds ahead.
     */
    private static Location location(double lat, double lon, long ageMillis, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - TimeUnit.MILLISECONDS.toNanos(ageMillis));
        return location;
    }

    /** What the server answers for the coordinates, converted as ZipWeatherData does; no update time. */
    private static String expectedWeather(double lat, double lon) {
        // Each call asks the local server again; toBlocking().first() waits for the first item of
        // each observable.
        WeatherApi api = WeatherApis.getApi();
        WeatherData weather = new WeatherUpdateService.ZipWeatherData().call(
                api.currentWeather(lat, lon).toBlocking().first(), api.forecast(lat, lon).toBlocking().first());
        return withoutUpdateTime(weather);
    }

    private static String withoutUpdateTime(WeatherData weather) {
        // The trailing comma in the pattern means the field is removed only when another field
        // follows it. Null passes through, so idleUntil can compare before any weather is stored.
        return weather == null ? null : new Gson().toJson(weather).replaceFirst("\"updateTimestamp\":\\d+,", "");
    }

    @Test
    public void hourlyJobGetsTheWeatherForTheLocationAndSchedulesTheNextRun() throws Exception {
        // One minute old, with 30 m accuracy: young enough to be used as is.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(40.015, -105.27, 60000, 30));
        WeatherUpdateScheduler scheduler = new WeatherUpdateScheduler(Host.context());
        scheduler.scheduleNextUpdate();
        assertEquals(0, Host.pendingJob().getMinLatencyMillis());

        final WeatherRequestJobService job = Host.startScheduledJob();
        Host.idleUntil(() -> shadowOf(job).getIsJobFinished());

        // Finished without asking for a retry.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        String expected = expectedWeather(40.015, -105.27);
        // Guards against two empty forecasts comparing equal.
        assertTrue(expected.contains("\"forecastData\":[{"));
        assertEquals(expected, withoutUpdateTime(Host.weather()));
        // The run records the update time and schedules the next job a full interval later, within
        // ten seconds.
        assertTrue(System.currentTimeMillis() - scheduler.getLastUpdateTime() < TimeUnit.SECONDS.toMillis(10));
        assertEquals(WeatherRequestJobService.JOB_INTERVAL_MILLIS, Host.pendingJob().getMinLatencyMillis(), 10000);
    }

    @Test
    public void staleLocationIsReplacedByTheFirstAccurateFreshFix() throws Exception {
        // Twenty minutes old, past the fifteen-minute limit, so the service must ask for fresh
        // fixes.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                location(40.015, -105.27, TimeUnit.MINUTES.toMillis(20), 30));

        // Sends the update request message itself instead of running the job.
        Wearable.MessageApi.sendMessage(Host.client(), Host.watchNodeId(), "/weather/update_request", null);
        // Fixes can only be delivered once the service has registered its listener.
        Host.idleUntil(() -> !locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        // The first fix has 9,000 m accuracy and must be skipped. The second, at 40 m and five
        // seconds ahead, is the one expected. The third, ten seconds ahead, must be ignored.
        locationManager.simulateLocation(LocationManager.NETWORK_PROVIDER,
                location(-33.87, 151.21, 0, 9000), location(51.5, -0.12, -5000, 40), location(35.68, 139.69, -10000, 40));

        final String expected = expectedWeather(51.5, -0.12);
        Host.idleUntil(() -> expected.equals(withoutUpdateTime(Host.weather())));
        // The listener is removed once a fix is accepted.
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }
}
