/*
 * Runs the app end to end inside one Robolectric test and saves what the watch and phone screens
 * show. A local weather server is started and its endpoint put in a system property before any
 * service builds its API client. A last known location is planted, then the services, watch face,
 * weather job and settings screen start in order. Each step idles the main looper, so the frame
 * saved at the end already shows the weather the job stored.
 */
package com.dorsavia.watchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;

import com.dorsavia.watchface.api.WeatherApis;
import com.dorsavia.watchface.service.SpecializedConfigListenerService;
import com.dorsavia.watchface.service.WeatherRequestJobService;
import com.dorsavia.watchface.service.WeatherUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openweathermap.OpenWeatherMapServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the whole app on Robolectric as its host: the OpenWeatherMap stand-in, the phone's weather
 * service and the watch's config receiver, the watch face on a round watch screen, the weather job
 * the watch face schedules, then the companion settings screen. Writes the watch face's frame and
 * the settings screen to target/*.png. Run: mvn -q test -Dtest=StartApp [-Dlat=.. -Dlon=..]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        OpenWeatherMapServer weatherServer = OpenWeatherMapServer.start(0);
        // Must come before the services start, because WeatherApis.getApi reads this property each
        // time a client is built.
        System.setProperty(WeatherApis.ENDPOINT_PROPERTY, weatherServer.getEndpoint());

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(System.getProperty("lat", "40.015")));
        location.setLongitude(Double.parseDouble(System.getProperty("lon", "-105.27")));
        location.setAccuracy(50);
        // Stamped with the current time so the planted location is fresh when the weather code
        // reads it.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        Host.startService(WeatherUpdateService.class);
        Host.startService(SpecializedConfigListenerService.class);
        // True asks for a round screen, matching the round qualifier in @Config.
        CanvasWatchFaceService.Engine engine = Host.startWatchFace(true);

        final WeatherRequestJobService job = Host.startScheduledJob();
        // The job's work completes asynchronously, so the main looper is run until the shadow
        // reports jobFinished, or for ten seconds at most.
        Host.idleUntil(() -> shadowOf(job).getIsJobFinished());

        // The watch node id is passed so the screen opens connected instead of showing its
        // no-device dialog.
        Activity settings = Host.openSettings(Host.watchNodeId()).get();

        // Forces a redraw after the job so the saved frame includes the newly stored weather, and
        // idling lets that draw happen.
        engine.invalidate();
        Host.idle();
        File watchFacePng = write(engine.getFrame(), "watchface.png");
        View screen = settings.getWindow().getDecorView();
        // The decor view is drawn into a bitmap the size of its current layout, giving the whole
        // settings window.
        Bitmap screenBitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenBitmap));
        File settingsPng = write(screenBitmap, "settings.png");

        // Both items are read back through Host exactly as the watch face reads them, which shows
        // what actually reached the data layer.
        System.out.println("Weather on the watch face: " + Host.weather() + "\nConfig on the watch face: " + Host.config());
        System.out.println("Watch face: " + watchFacePng + "\nSettings screen: " + settingsPng);
        weatherServer.stop();
    }

    /**
     * Saves into target under the working directory as a lossless PNG, since quality 100 does not
     * matter for PNG; try-with-resources closes the stream even when compress fails.
     */
    private static File write(Bitmap bitmap, String name) throws Exception {
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
