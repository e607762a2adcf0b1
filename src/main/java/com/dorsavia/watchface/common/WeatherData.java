/*
 * Holds one snapshot of current weather plus a list of timed forecast points, and derives
 * daylight-only views of that list for display. getFilteredForecastData keeps the points between
 * sunrise and sunset and adds one synthetic point at each end, interpolating precipitation from
 * the neighbouring raw points. getForecastTimesMillis and getForecastPrecipitationPercentages each
 * rebuild that list and flatten it into parallel arrays. Values are stored in imperial units, and
 * the text helpers convert to metric on request.
 */
package com.dorsavia.watchface.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class WeatherData implements Serializable {
	/**
	 * One forecast point; instances are created both from parsed API data and, with temperature
	 * left at 0, by interpolation.
	 */
	public static class ForecastData implements Serializable {
		public final long forecastTimestamp;//milliseconds since epoch
		public final float temperature;//degrees fahrenheit
		public final float precipitationAmount;//range [0,1]

		public ForecastData(final long forecastTimestamp, final float temperature,
				final float precipitationAmount) {
			this.forecastTimestamp = forecastTimestamp;
			this.temperature = temperature;
			this.precipitationAmount = precipitationAmount;
		}
	}

	public final long updateTimestamp;//milliseconds since epoch
	public final long weatherTimestamp;//milliseconds since epoch
	public final float currentTemperature;//degrees fahrenheit
	public final String currentConditions;
	public final String currentConditionsIcon;
	public final float windSpeed;//miles per hour
	public final float windDirectionAngle;//degrees
	public final long sunrise;//milliseconds since epoch
	public final long sunset;//milliseconds since epoch
	public final ArrayList<ForecastData> forecastData;

	public WeatherData(final long updateTimestamp, final long weatherTimestamp,
			final float currentTemperature, final String currentConditions,
			final String currentConditionsIcon, final float windSpeed, final float windDirectionAngle,
			final long sunrise, final long sunset, final ArrayList<ForecastData> forecastData) {
		this.updateTimestamp = updateTimestamp;
		this.weatherTimestamp = weatherTimestamp;
		this.currentTemperature = currentTemperature;
		this.currentConditions = currentConditions;
		this.currentConditionsIcon = currentConditionsIcon;
		this.windSpeed = windSpeed;
		this.windDirectionAngle = windDirectionAngle;
		this.sunrise = sunrise;
		this.sunset = sunset;
		this.forecastData = forecastData;
	}

	/**
	 * Both ends are inclusive, so with sunrise at 06:00 and sunset at 18:00 a point stamped
	 * exactly 18:00 counts as daylight.
	 */
	public boolean isDaylight(final long timeMillis) {
		return sunrise <= timeMillis && timeMillis <= sunset;
	}

	/**
	 * Filter out forecast data that is outside the range of sunrise/sunset. Additionally, the
	 * closest forecast before sunrise and after sunset is used to interpolate what the forecast
	 * should look like as the sun rises and sets beyond the range of forecast data.
	 *
	 * @return the filtered forecast data that's relevant to the daylight hours
	 */
	public ArrayList<ForecastData> getFilteredForecastData() {
		final ArrayList<ForecastData> filteredForecastData = new ArrayList<ForecastData>();

		if (forecastData != null) {
			for (final ForecastData item : forecastData) {
				if (item != null && isDaylight(item.forecastTimestamp)) {
					filteredForecastData.add(item);
				}
			}

			// ForecastData does not override equals, so indexOf locates this exact object in the
			// raw list, which gives its raw neighbour before sunrise.
			if (filteredForecastData.size() > 0) {
				final ForecastData nextItem = filteredForecastData.get(0);
				final int nextItemIx = forecastData.indexOf(filteredForecastData.get(0));

				final ForecastData prevItem;
				// When the first daylight point is also the first raw entry, or its predecessor is
				// null, a fake point three hours earlier with zero precipitation stands in as the
				// left neighbour.
				if (nextItemIx > 0 && forecastData.get(nextItemIx - 1) != null) {
					prevItem = forecastData.get(nextItemIx - 1);
				} else {
					prevItem =
							new ForecastData(nextItem.forecastTimestamp - TimeUnit.HOURS.toMillis(3), 0,
									0);
				}

				final ForecastData interpolatedItem = getInterpolatedForecastItem(prevItem, nextItem,
						sunrise);
				// Inserted at index 0 so the list stays ordered by time.
				filteredForecastData.add(0, interpolatedItem);
			}

			// The sunrise point was added at the front, so the last element here is still the last
			// real daylight point.
			if (filteredForecastData.size() > 0) {
				final ForecastData prevItem =
						filteredForecastData.get(filteredForecastData.size() - 1);
				final int prevItemIx =
						forecastData.indexOf(filteredForecastData.get(filteredForecastData.size() - 1));

				final ForecastData nextItem;
				// Bounds are checked before get(prevItemIx + 1); otherwise a fake point three
				// hours later with zero precipitation is the right neighbour.
				if (prevItemIx >= 0 && prevItemIx < forecastData.size() - 1
						&& forecastData.get(prevItemIx + 1) != null) {
					nextItem = forecastData.get(prevItemIx + 1);
				} else {
					nextItem =
							new ForecastData(prevItem.forecastTimestamp + TimeUnit.HOURS.toMillis(3), 0, 0);
				}

				final ForecastData interpolatedItem = getInterpolatedForecastItem(prevItem, nextItem,
						sunset);
				filteredForecastData.add(interpolatedItem);
			}
		}

		return filteredForecastData;
	}

	private ForecastData getInterpolatedForecastItem(final ForecastData prevItem,
			final ForecastData nextItem, final long interpolatedTime) {
		// Linear interpolation by time: with prev at 05:00 (0.2), next at 08:00 (0.8) and sunrise
		// at 06:00, the fraction is 1h/3h ≈ 0.333 and precipitation is 0.2 + 0.6 × 0.333 = 0.4.
		// The fraction is not clamped. The cast applies to the numerator, so the division is done
		// in float.
		final float interpolatedTimePercent = (float) (interpolatedTime - prevItem.forecastTimestamp)
				/ (nextItem.forecastTimestamp - prevItem.forecastTimestamp);
		final float interpolatedPrecip =
				prevItem.precipitationAmount
						+ (nextItem.precipitationAmount - prevItem.precipitationAmount)
						* interpolatedTimePercent;
		// Only precipitation is interpolated; temperature is set to 0.
		return new ForecastData(interpolatedTime, 0, interpolatedPrecip);
	}

	/**
	 * Index i here matches index i of getForecastPrecipitationPercentages, since both flatten a
	 * freshly built filtered list.
	 */
	public long[] getForecastTimesMillis() {
		final ArrayList<ForecastData> forecastItems = getFilteredForecastData();

		final long[] forecastTimesMillis = new long[forecastItems != null ? forecastItems.size() : 0];
		for (int i = 0; i < forecastTimesMillis.length; i++) {
			final ForecastData forecastItem = forecastItems.get(i);
			forecastTimesMillis[i] = forecastItem != null ? forecastItem.forecastTimestamp : sunrise;
		}
		return forecastTimesMillis;
	}

	public float[] getForecastPrecipitationPercentages() {
		final ArrayList<ForecastData> forecastItems = getFilteredForecastData();

		final float[] forecastPrecipitationPercentages =
				new float[forecastItems != null ? forecastItems.size() : 0];
		for (int i = 0; i < forecastPrecipitationPercentages.length; i++) {
			final ForecastData forecastItem = forecastItems.get(i);
			forecastPrecipitationPercentages[i] =
					forecastItem != null ? forecastItem.precipitationAmount : sunrise;
		}
		return forecastPrecipitationPercentages;
	}

	/**
	 * Compares against the first raw forecast entry. It reports rising when the list is null or
	 * empty, or when that entry is null.
	 */
	public boolean isTemperatureRising() {
		if (forecastData != null && forecastData.size() > 0) {
			final ForecastData nextForecastItem = forecastData.get(0);
			return nextForecastItem == null || nextForecastItem.temperature > currentTemperature;
		}
		return true;
	}

	/**
	 * Any value other than IMPERIAL, null included, converts to Celsius. %.0f rounds, so 71.6
	 * gives "72°".
	 */
	public String getTemperatureText(final Constants.Units units) {
		float temperature = currentTemperature;
		if (units != Constants.Units.IMPERIAL) {
			temperature = Utils.fahrenheitToCelsius(temperature);
		}
		return String.format("%.0f\u00B0", temperature);
	}

	/**
	 * Stored speed is mph; the metric branch converts it before formatting, rounding to a whole
	 * number.
	 */
	public String getWindSpeedText(final Constants.Units units) {
		return units == Constants.Units.IMPERIAL ? String.format("%.0f mph", windSpeed)
				: String.format("%.0f kph", Utils.mphToKph(windSpeed));
	}

	@Override
	public String toString() {
		// Debug summary that lists the raw forecast and the filtered daylight forecast side by
		// side.
		return String.format("Update Time: %s | Weather Time: %s"
				+ " | Current: %.0f\u00B0F - %s (%s)"
				+ " | Wind: %.0fmph %.1f | Sunrise/Sunset: %s - %s\nForecast: %s\nFiltered Forecast: %s",

				Utils.debugTime(System.currentTimeMillis()), Utils.debugTime(weatherTimestamp),

				currentTemperature, currentConditions, currentConditionsIcon,

				windSpeed, windDirectionAngle,

				Utils.toTimeText(sunrise, false), Utils.toTimeText(sunset, false),

				getForecastText(forecastData), getForecastText(getFilteredForecastData()));
	}

	/**
	 * Skips null items and gives "null" for a null list, as the other methods pass over them.
	 */
	private String getForecastText(final ArrayList<ForecastData> forecastData) {
		if (forecastData == null) {
			return "null";
		}
		final ArrayList<String> forecastTextList = new ArrayList<String>();
		for (final ForecastData item : forecastData) {
			if (item == null) {
				continue;
			}
			// Precipitation is shown as a truncated whole percent: 0.456 becomes "45% precip".
			forecastTextList.add(String.format(
					"[%s (%d) - %d%% precip]",
					Utils.toTimeText(item.forecastTimestamp, false),
					item.forecastTimestamp,
					(int) (item.precipitationAmount * 100)));
		}
		return TextUtils.join(", ", forecastTextList);
	}
}
