/*
 * Checks WeatherData's daylight forecast filtering, its daylight test, unit text and temperature
 * trend against forecasts built by hand. Times are milliseconds from midnight at the epoch, so
 * hours in the helpers line up directly with SUNRISE and SUNSET.
 */
package com.dorsavia.watchface.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WeatherDataTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * 6 h 45 min = 24,300,000 ms; SUNSET is 16 h 30 min = 59,400,000 ms.
     */
    private static final long SUNRISE = 6 * HOUR + 45 * 60000;
    private static final long SUNSET = 16 * HOUR + 30 * 60000;

    /**
     * Builds a forecast item at the given hour with the given temperature and precipitation
     * fraction.
     */
    private static WeatherData.ForecastData item(long hour, float temperature, float precipitation) {
        return new WeatherData.ForecastData(hour * HOUR, temperature, precipitation);
    }

    private static WeatherData weather(float temperature, float windSpeed, WeatherData.ForecastData... forecast) {
        return new WeatherData(0, 0, temperature, "Rain", "10d", windSpeed, 90, SUNRISE, SUNSET,
                new ArrayList<WeatherData.ForecastData>(Arrays.asList(forecast)));
    }

    @Test
    public void filteredForecastInterpolatesSunriseAndSunsetFromTheNeighbours() {
        WeatherData weather = weather(50, 10, item(6, 0, 0.2f), item(9, 0, 0.6f), item(12, 0, 0.4f), item(18, 0, 0.8f));

        assertArrayEquals(new long[] { SUNRISE, 9 * HOUR, 12 * HOUR, SUNSET }, weather.getForecastTimesMillis());
        // 06:45 is a quarter of the way from 06:00 to 09:00; 16:30 three quarters from 12:00 to 18:00.
        assertArrayEquals(new float[] { 0.3f, 0.6f, 0.4f, 0.7f }, weather.getForecastPrecipitationPercentages(), 1e-5f);
    }

    @Test
    public void filteredForecastWithoutNeighboursRampsFromZeroThreeHoursAway() {
        WeatherData weather = weather(50, 10, item(9, 0, 0.6f), item(12, 0, 0.4f));

        assertArrayEquals(new long[] { SUNRISE, 9 * HOUR, 12 * HOUR, SUNSET }, weather.getForecastTimesMillis());
        // Sunrise lies between 06:00 (0) and 09:00; sunset beyond 15:00 (0), so it is extrapolated.
        assertArrayEquals(new float[] { 0.15f, 0.6f, 0.4f, -0.2f }, weather.getForecastPrecipitationPercentages(), 1e-5f);
    }

    @Test
    public void filteredForecastIsEmptyWithoutDaylightItems() {
        // Items at 03:00 and 21:00 both fall outside 06:45 to 16:30, so no daylight point is
        // produced at all.
        assertEquals(0, weather(50, 10, item(3, 0, 1f), item(21, 0, 1f)).getFilteredForecastData().size());
        assertEquals(0, weather(50, 10).getForecastTimesMillis().length);
    }

    @Test
    public void daylightIncludesSunriseAndSunset() {
        WeatherData weather = weather(50, 10);
        assertTrue(weather.isDaylight(SUNRISE));
        assertTrue(weather.isDaylight(SUNSET));
        // The daylight range includes both ends, so one millisecond past sunset is already
        // outside.
        assertFalse(weather.isDaylight(SUNSET + 1));
    }

    @Test
    public void temperatureAndWindTextInBothUnits() {
        // The default locale is fixed to US before text is checked, so the expected strings hold
        // on any machine.
        Locale.setDefault(Locale.US);
        WeatherData weather = weather(50, 10);
        assertEquals("50\u00B0", weather.getTemperatureText(Constants.Units.IMPERIAL));
        assertEquals("10\u00B0", weather.getTemperatureText(Constants.Units.METRIC));
        assertEquals("10 mph", weather.getWindSpeedText(Constants.Units.IMPERIAL));
        // 10 mph * 1.609344 = 16.09 kph, shown as 16; 50 °F gives (50 - 32) * 5 / 9 = 10 °C.
        assertEquals("16 kph", weather.getWindSpeedText(Constants.Units.METRIC));
    }

    @Test
    public void temperatureTrendComparesTheNextForecastWithNow() {
        assertTrue(weather(50, 10, item(9, 55, 0)).isTemperatureRising());
        assertFalse(weather(50, 10, item(9, 45, 0)).isTemperatureRising());
        // With no forecast at all, the trend reads as rising.
        assertTrue(weather(50, 10).isTemperatureRising());
    }
}
