/*
 * Calls WeatherUpdateService's CheckLocationAge and ZipWeatherData directly, without Host or a
 * server. The first test probes the age limit at 14 and 15 minutes, and with null. The second
 * builds CurrentWeather and Forecast from JSON with Gson and checks the converted WeatherData.
 */
package com.dorsavia.watchface.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorsavia.watchface.api.response.CurrentWeather;
import com.dorsavia.watchface.api.response.Forecast;
import com.dorsavia.watchface.common.WeatherData;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateServiceTest {
    /**
     * Returns null when the location passes through unchanged, an AssertionError when another
     * comes out, or the StaleLocationException thrown from the blocking first().
     */
    private static Throwable checkAge(Location location) {
        try {
            return new WeatherUpdateService.CheckLocationAge().call(location).toBlocking().first() == location ? null
                    : new AssertionError("another location");
        } catch (WeatherUpdateService.StaleLocationException e) {
            return e;
        }
    }

    /**
     * Only the time is set, so age is the only thing the check can reject.
     */
    private static Location locationFrom(long ageMillis) {
        Location location = new Location("network");
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    @Test
    public void onlyALocationYoungerThanFifteenMinutesIsUsedAsIs() {
        assertEquals(null, checkAge(locationFrom(TimeUnit.MINUTES.toMillis(14))));
        // Fifteen minutes already counts as stale.
        assertTrue(checkAge(locationFrom(TimeUnit.MINUTES.toMillis(15))) instanceof WeatherUpdateService.StaleLocationException);
        assertTrue(checkAge(null) instanceof WeatherUpdateService.StaleLocationException);
    }

    @Test
    public void forecastKeepsOneStepAroundDaylightWithPrecipitationScaledToFiveMillimetres() {
        Gson gson = new Gson();
        // Times in the JSON are seconds and WeatherData holds milliseconds: dt 30000 becomes
        // 30,000,000.
        CurrentWeather current = gson.fromJson("{\"dt\":30000,\"main\":{\"temp\":50},"
                + "\"weather\":[{\"main\":\"Rain\",\"icon\":\"10d\"}],\"wind\":{\"speed\":5,\"deg\":90},"
                + "\"sys\":{\"sunrise\":36000,\"sunset\":72000}}", CurrentWeather.class);
        // Sunrise 36000 minus one three-hour step is 25200, and sunset 72000 plus one step is
        // 82800. The entries at 25199 and 82801, one second outside that range, are dropped.
        Forecast forecast = gson.fromJson("{\"list\":["
                + "{\"dt\":25199,\"main\":{\"temp\":40},\"rain\":{\"3h\":1}},"
                + "{\"dt\":25200,\"main\":{\"temp\":41},\"rain\":{\"3h\":2},\"snow\":{\"3h\":1}},"
                + "{\"dt\":50000,\"main\":{\"temp\":42},\"rain\":{\"3h\":8}},"
                + "{\"dt\":60000,\"main\":{\"temp\":43}},"
                + "{\"dt\":82800,\"main\":{\"temp\":44},\"snow\":{\"3h\":0.5}},"
                + "{\"dt\":82801,\"main\":{\"temp\":45},\"rain\":{\"3h\":1}}]}", Forecast.class);

        WeatherData weather = new WeatherUpdateService.ZipWeatherData().call(current, forecast);

        assertEquals(30000000L, weather.weatherTimestamp);
        assertEquals(36000000L, weather.sunrise);
        assertEquals(72000000L, weather.sunset);
        // The icon string must be the same object, not a copy.
        assertSame(current.weather.get(0).icon, weather.currentConditionsIcon);
        long[] times = { 25200000L, 50000000L, 60000000L, 82800000L };
        // Rain and snow add up, are divided by 5 mm and are capped at 1: 2 + 1 = 3 gives 0.6, 8
        // gives 1, none gives 0, and snow 0.5 gives 0.1.
        float[] precipitation = { 0.6f, 1f, 0f, 0.1f };
        assertEquals(times.length, weather.forecastData.size());
        for (int i = 0; i < times.length; i++) {
            assertEquals(times[i], weather.forecastData.get(i).forecastTimestamp);
            assertEquals(41 + i, weather.forecastData.get(i).temperature, 0f);
            assertEquals(precipitation[i], weather.forecastData.get(i).precipitationAmount, 1e-6f);
        }
    }
}
