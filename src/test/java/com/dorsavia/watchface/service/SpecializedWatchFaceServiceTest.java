/*
 * Robolectric tests that start the watch face engine on a 320 by 320 pixel screen and check the
 * frames it draws. Each test stores the config with putConfig and the weather with
 * PutWeatherDataInWearDataMap, then starts the engine through Host. frame() invalidates the
 * engine, idles so the posted draw runs, and copies the bitmap. Assertions sample single pixels,
 * such as the background at (3, 316), or count the pixels that differ in a rectangle between two
 * frames. Host.tearDown runs after every test.
 */
package com.dorsavia.watchface.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.dorsavia.watchface.Host;
import com.dorsavia.watchface.R;
import com.dorsavia.watchface.common.SpecializedDataMapUtils;
import com.dorsavia.watchface.common.WeatherData;
import com.google.android.gms.wearable.DataMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The watch face draws the stored weather in the stored config, and follows changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-mdpi")
public class SpecializedWatchFaceServiceTest {
    /**
     * One hour in milliseconds, 3,600,000; the forecast points are spaced three of these apart.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** Sunrise six hours ago, sunset in six hours, and rain at the top of the scale all day. */
    private static WeatherData weather(long weatherTimestamp, float temperature) {
        // Wind direction 90 is only a default; windArrowTurnsAboutItsMiddle passes its own.
        return weather(weatherTimestamp, temperature, 90);
    }

    private static WeatherData weather(long weatherTimestamp, float temperature, float windDirection) {
        long now = System.currentTimeMillis();
        ArrayList<WeatherData.ForecastData> forecast = new ArrayList<WeatherData.ForecastData>();
        // Seven points, at 9, 6 and 3 hours before now, now, and 3, 6 and 9 hours after. Each is 5
        // degrees below the current temperature, with precipitation 1f, the value ZipWeatherData
        // gives for 5 mm or more.
        for (long time = now - 9 * HOUR; time <= now + 9 * HOUR; time += 3 * HOUR) {
            forecast.add(new WeatherData.ForecastData(time, temperature - 5, 1f));
        }
        // The tests vary only weatherTimestamp, the temperature and the wind direction; every
        // other time here is derived from now.
        return new WeatherData(now, weatherTimestamp, temperature, "Rain", "10d", 10, windDirection, now - 6 * HOUR,
                now + 6 * HOUR, forecast);
    }

    /**
     * Each call sends a DataMap holding just this one key. Integer, String and Boolean are
     * handled. Any other type fails the Boolean cast with a ClassCastException, and null throws
     * when it is unboxed for putBoolean.
     */
    private static void putConfig(String key, Object value) {
        DataMap config = new DataMap();
        if (value instanceof Integer) {
            config.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            config.putString(key, (String) value);
        } else {
            config.putBoolean(key, (Boolean) value);
        }
        SpecializedDataMapUtils.putConfigDataItem(Host.client(), config);
    }

    private static int color(int colorRes) {
        return Host.context().getResources().getColor(colorRes);
    }

    private static Bitmap frame(CanvasWatchFaceService.Engine engine) {
        // invalidate only posts the draw to the main thread's handler, so nothing is drawn until
        // Host.idle lets it run.
        engine.invalidate();
        Host.idle();
        // The engine draws every frame into one reused bitmap, so without this copy an earlier
        // frame would change when the next is drawn, and comparisons would find no difference.
        return engine.getFrame().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Whether the precipitation fill darkens the (red) background at x, y. */
    private static boolean filled(Bitmap frame, int x, int y) {
        // Pixel (3, 316), near the bottom-left corner, serves as the bare background. A point
        // counts as filled when its red channel is more than 15 below that: 150 against a
        // background of 180 is filled, 170 is not.
        return Color.red(frame.getPixel(x, y)) < Color.red(frame.getPixel(3, 316)) - 15;
    }

    /** How many pixels of the temperature and wind row differ between two frames. */
    private static int weatherRowChanges(Bitmap before, Bitmap after) {
        // The rectangle x 40 to 279, y 205 to 244 holds 240 by 40 = 9,600 pixels; the tests treat
        // more than 50 changes as a redraw.
        return changes(before, after, 40, 280, 205, 245);
    }

    private static int changes(Bitmap before, Bitmap after, int left, int right, int top, int bottom) {
        int changes = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                // Exact ARGB comparison, so even a shifted anti-aliased edge counts; right and
                // bottom are exclusive.
                changes += before.getPixel(x, y) != after.getPixel(x, y) ? 1 : 0;
            }
        }
        return changes;
    }

    /** Where the middle of the wind arrow is drawn, for weather with the given wind direction. */
    private static float windArrowCenterX(CanvasWatchFaceService.Engine engine, long weatherTimestamp, float windDirection) {
        // Each call needs a weatherTimestamp other than the one already shown, or the engine does
        // not redraw, as weatherWithAnAlreadyShownTimestampIsNotRedrawn checks.
        new WeatherUpdateService.PutWeatherDataInWearDataMap().call(weather(weatherTimestamp, 50, windDirection));
        frame(engine);
        SpecializedWatchFaceService.SpecializedWatchfaceEngine face = (SpecializedWatchFaceService.SpecializedWatchfaceEngine) engine;
        // The middle of the arrow bitmap in its own coordinates, which mapPoints moves to screen
        // coordinates in place.
        float[] center = {face.arrowIcon.getWidth() / 2f, face.arrowIcon.getHeight() / 2f};
        // The wind arrow is the last bitmap that onDraw places with the shared matrix.
        face.mTempMatrix.mapPoints(center);
        return center[0];
    }

    private static CanvasWatchFaceService.Engine startWithRedBackgroundAndRain(boolean round) throws Exception {
        // Only the background is stored; the other keys are left for the engine to fill in.
        putConfig("BACKGROUND_COLOR", color(R.color.bg_red));
        new WeatherUpdateService.PutWeatherDataInWearDataMap().call(weather(1000, 50));
        CanvasWatchFaceService.Engine engine = Host.startWatchFace(round);
        // Waits until the engine has written its defaults back into the stored config, which the
        // first test checks, before any frame is taken.
        Host.idleUntil(() -> Host.config().containsKey("UNITS"));
        return engine;
    }

    @Test
    public void drawsTheStoredWeatherInTheStoredConfigAndWritesBackMissingKeys() throws Exception {
        Bitmap frame = frame(startWithRedBackgroundAndRain(false));

        DataMap config = Host.config();
        assertEquals(color(R.color.bg_red), config.getInt("BACKGROUND_COLOR"));
        // IMPERIAL and animations on are what the engine wrote for the keys that putConfig never
        // set.
        assertEquals("IMPERIAL", config.getString("UNITS"));
        assertTrue(config.getBoolean("USE_ANIMATIONS", false));
        int background = frame.getPixel(3, 316);
        // A strongly red sample, such as red 200 with green and blue at 20, shows the stored
        // background colour was read.
        assertTrue(Color.red(background) > 120 && Color.green(background) < 40 && Color.blue(background) < 40);
        // Square screen: the graph is a straight band along the top.
        assertTrue(filled(frame, 60, 20));
        assertTrue(filled(frame, 260, 36));
        // (46, 94) lies lower on the left, where only the round layout's arc reaches, as the next
        // test shows.
        assertFalse(filled(frame, 46, 94));
    }

    @Test
    public void roundScreenBendsTheGraphOntoTheArc() throws Exception {
        Bitmap frame = frame(startWithRedBackgroundAndRain(true));

        // The same points as in the square test, with the results swapped: the arc passes through
        // (46, 94) but curves away from (60, 20).
        assertTrue(filled(frame, 46, 94));
        assertFalse(filled(frame, 60, 20));
    }

    @Test
    public void followsEachChangedConfigKey() throws Exception {
        CanvasWatchFaceService.Engine engine = startWithRedBackgroundAndRain(false);
        Bitmap imperial = frame(engine);

        // Each key is changed on its own, and the next frame must show it without the engine being
        // restarted.
        putConfig("UNITS", "METRIC");
        Bitmap metric = frame(engine);
        assertTrue(weatherRowChanges(imperial, metric) > 50);

        putConfig("BACKGROUND_COLOR", color(R.color.bg_blue));
        int background = frame(engine).getPixel(3, 316);
        // The background sample has flipped from red to blue.
        assertTrue(Color.blue(background) > 120 && Color.red(background) < 40);

        putConfig("USE_ANIMATIONS", false);
        Bitmap frame = frame(engine);
        assertFalse(((SpecializedWatchFaceService.SpecializedWatchfaceEngine) engine).mUseAnimations);
        // Without animations the colon between hours and minutes is always drawn.
        int colonPixels = 0;
        // Column x = 160, the horizontal middle of the screen, from y 110 to 199; more than 5 pure
        // white pixels there means the colon is drawn.
        for (int y = 110; y < 200; y++) {
            colonPixels += frame.getPixel(160, y) == Color.WHITE ? 1 : 0;
        }
        assertTrue(colonPixels > 5);
    }

    @Test
    public void ambientDrawsOnBlackAndBurnInProtectionLeavesTheFillOut() throws Exception {
        CanvasWatchFaceService.Engine engine = startWithRedBackgroundAndRain(false);

        engine.onAmbientModeChanged(true);
        Bitmap ambient = frame(engine);
        // In ambient mode the background is pure black, while the fill at (60, 20) is still drawn,
        // with a green channel above 60.
        assertEquals(Color.BLACK, ambient.getPixel(3, 316));
        assertTrue(Color.green(ambient.getPixel(60, 20)) > 60);

        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_BURN_IN_PROTECTION, true);
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        // With both properties set, the fill point must be pure black, so the fill is no longer
        // drawn.
        engine.onPropertiesChanged(properties);
        assertEquals(Color.BLACK, frame(engine).getPixel(60, 20));

        // A peeking card resizes the time, which keeps its outline and stays without anti-aliasing.
        SpecializedWatchFaceService.SpecializedWatchfaceEngine face = (SpecializedWatchFaceService.SpecializedWatchfaceEngine) engine;
        Typeface outline = face.timeTextPaint.getTypeface();
        // A card covering the bottom quarter of the screen, y 240 to 320.
        engine.onPeekCardPositionUpdate(new Rect(0, 240, 320, 320));
        // assertSame: the typeface must be the same object, not an equal one built again by the
        // resize.
        assertSame(outline, face.timeTextPaint.getTypeface());
        assertFalse(face.timeTextPaint.isAntiAlias());
    }

    @Test
    public void hourFollowsATimeZoneChange() throws Exception {
        CanvasWatchFaceService.Engine engine = startWithRedBackgroundAndRain(false);
        putConfig("USE_ANIMATIONS", false);
        Bitmap before = frame(engine);
        long now = System.currentTimeMillis();
        String zone = "Asia/Karachi";
        // A zone whole half days away would show the same hour on a 12-hour clock.
        if ((TimeZone.getTimeZone(zone).getOffset(now) - TimeZone.getDefault().getOffset(now)) % (12 * HOUR) == 0) {
            zone = "Asia/Tokyo";
        }

        // Sent as the platform's ACTION_TIMEZONE_CHANGED broadcast, with the zone id under the
        // time-zone extra; the test JVM's default TimeZone is left unchanged.
        Host.context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        // The hours left of the colon change with the zone, as the minutes are read in it.
        assertTrue(changes(before, frame(engine), 20, 150, 110, 200) > 50);
    }

    @Test
    public void windArrowTurnsAboutItsMiddle() throws Exception {
        CanvasWatchFaceService.Engine engine = startWithRedBackgroundAndRain(false);
        // Timestamps 2000 and 3000 differ from each other and from the 1000 stored at start, so
        // both weathers are drawn; 180 and 225 degrees are 45 apart.
        float upright = windArrowCenterX(engine, 2000, 180);
        float diagonal = windArrowCenterX(engine, 3000, 225);

        // Turned by 45 degrees, the arrow is moved right by its diagonal instead of its width.
        int width = ((SpecializedWatchFaceService.SpecializedWatchfaceEngine) engine).arrowIcon.getWidth();
        // For a 20-pixel arrow, the middle moves by (1.414 - 1) * 20 = 8.28 pixels, within 0.01.
        assertEquals((Math.sqrt(2) - 1) * width, diagonal - upright, 0.01);
    }

    @Test
    public void weatherWithAnAlreadyShownTimestampIsNotRedrawn() throws Exception {
        CanvasWatchFaceService.Engine engine = startWithRedBackgroundAndRain(false);
        Bitmap first = frame(engine);

        // Temperature 90 instead of 50 would change the row, but the timestamp is still 1000, so
        // the frame must stay identical.
        new WeatherUpdateService.PutWeatherDataInWearDataMap().call(weather(1000, 90));
        Bitmap sameTimestamp = frame(engine);
        assertEquals(0, weatherRowChanges(first, sameTimestamp));

        // Only the timestamp now differs from the previous call, and the new temperature is drawn.
        new WeatherUpdateService.PutWeatherDataInWearDataMap().call(weather(2000, 90));
        assertTrue(weatherRowChanges(first, frame(engine)) > 50);
    }
}
