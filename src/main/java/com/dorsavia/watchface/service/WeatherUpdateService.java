/*
 * Answers a watch's weather update request by finding the device location, fetching current
 * weather and forecast for it, and publishing the result to the watch as a JSON data item.
 * onMessageReceived builds an Rx chain on the io scheduler. The last known location passes through
 * CheckLocationAge; any error switches to UpdateStaleLocation for a fresh fix. FetchWeatherData
 * then zips both API calls into a WeatherData through ZipWeatherData, and
 * PutWeatherDataInWearDataMap writes it while LogError records failures.
 */
package com.dorsavia.watchface.service;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.dorsavia.watchface.SpecializedApp;
import com.dorsavia.watchface.api.WeatherApi;
import com.dorsavia.watchface.api.WeatherApis;
import com.dorsavia.watchface.api.response.CurrentWeather;
import com.dorsavia.watchface.api.response.Forecast;
import com.dorsavia.watchface.api.response.Rain;
import com.dorsavia.watchface.api.response.Snow;
import com.dorsavia.watchface.common.Utils;
import com.dorsavia.watchface.common.WeatherData;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WeatherUpdateService extends WearableListenerService {
	/**
	 * A cached location older than this many minutes is rejected and triggers a fresh location
	 * request.
	 */
	private static final long VALID_LOCATION_MAX_AGE = 15;//in minutes
	private static final long VALID_LOCATION_MAX_ACCURACY = 5000;//in meters
	private static final int LOCATION_NUM_UPDATES = 6;//max number of updates to wait for
	private static final long LOCATION_UPDATE_INTERVAL = 5;//seconds between location updates
	/**
	 * Combined rain and snow volume is divided by this cap, so a volume of 5 or more maps to 1.0.
	 */
	private static final float MAX_PRECIPITATION_VOLUME = 5;

	@Override
	public void onMessageReceived(final MessageEvent messageEvent) {
		if (messageEvent.getPath().equals("/weather/update_request")) {
			final ReactiveLocationProvider locationProvider =
					new ReactiveLocationProvider(WeatherUpdateService.this);
			// onErrorResumeNext catches any upstream error, not only StaleLocationException, so a
			// failing last-known lookup also falls back to requesting fresh updates.
			locationProvider.getLastKnownLocation()
					.observeOn(Schedulers.io())
					.flatMap(new CheckLocationAge())
					.onErrorResumeNext(new UpdateStaleLocation())
					.flatMap(new FetchWeatherData())
					.subscribe(new PutWeatherDataInWearDataMap(), new LogError());
		}
	}

	/**
	 * Marker error that only signals the fallback to fresh location updates.
	 */
	static class StaleLocationException extends RuntimeException {
	}

	static class CheckLocationAge implements Func1<Location, Observable<Location>> {
		@Override public Observable<Location> call(final Location location) {
			// A missing last-known location is treated the same as a stale one.
			if (location != null) {
				final boolean locationIsFresh =
						(System.currentTimeMillis() - location.getTime()) < TimeUnit.MINUTES.toMillis(
								VALID_LOCATION_MAX_AGE);
				if (locationIsFresh) {
					return Observable.just(location);
				}
			}
			return Observable.error(new StaleLocationException());
		}
	}

	static class UpdateStaleLocation implements Func1<Throwable, Observable<Location>> {
		@Override public Observable<Location> call(final Throwable throwable) {
			final ReactiveLocationProvider locationProvider =
					new ReactiveLocationProvider(SpecializedApp.getInstance());
			// Asks for up to 6 balanced-power fixes 5 seconds apart. first() then takes the first
			// fix with accuracy under 5000 m, and the two doOnNext calls log each received fix and
			// the chosen one.
			final LocationRequest locationRequest = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
					.setNumUpdates(LOCATION_NUM_UPDATES)
					.setInterval(TimeUnit.SECONDS.toMillis(LOCATION_UPDATE_INTERVAL));
			return locationProvider.getUpdatedLocation(locationRequest)
					.observeOn(Schedulers.io())
					.doOnNext(new Action1<Location>() {
						@Override public void call(final Location location) {
							Timber.d(
									"received updated location: (%.4f, %.4f) with an accuracy of %.1fm from %dmin ago",
									location.getLatitude(), location.getLongitude(), location.getAccuracy(),
									TimeUnit.MILLISECONDS.toMinutes(
											System.currentTimeMillis() - location.getTime()));
						}
					})
					.first(new Func1<Location, Boolean>() {
						@Override public Boolean call(final Location location) {
							return (location != null && location.getAccuracy() < VALID_LOCATION_MAX_ACCURACY);
						}
					})
					.doOnNext(new Action1<Location>() {
						@Override public void call(final Location location) {
							Timber.d(
									"selected updated location: (%.4f, %.4f) with an accuracy of %.1fm from %dmin ago",
									location.getLatitude(), location.getLongitude(), location.getAccuracy(),
									TimeUnit.MILLISECONDS.toMinutes(
											System.currentTimeMillis() - location.getTime()));
						}
					});
		}
	}

	static class FetchWeatherData implements Func1<Location, Observable<WeatherData>> {
		@Override public Observable<WeatherData> call(final Location location) {
			Timber.d("fetching weather data for location: (%.4f, %.4f) with an accuracy of %.1fm"
							+ " from %dmin ago", location.getLatitude(), location.getLongitude(),
					location.getAccuracy(),
					TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - location.getTime()));

			final WeatherApi api = WeatherApis.getApi();
			final double lat = location.getLatitude();
			final double lon = location.getLongitude();
			// zip emits one WeatherData once both requests have emitted; an error from either
			// request ends the chain in LogError.
			return Observable.zip(api.currentWeather(lat, lon), api.forecast(lat, lon),
					new ZipWeatherData());
		}
	}

	static class ZipWeatherData implements Func2<CurrentWeather, Forecast, WeatherData> {
		@Override public WeatherData call(final CurrentWeather currentWeather,
				final Forecast forecast) {
			// Uses only the first entry of the weather conditions list for the text and the icon,
			// and stamps the update time with the local clock.
			return new WeatherData(System.currentTimeMillis(), Utils.epochToMillis(currentWeather.date),
					currentWeather.main.temp, currentWeather.weather.get(0).title,
					currentWeather.weather.get(0).icon, currentWeather.wind.speed,
					currentWeather.wind.direction, Utils.epochToMillis(currentWeather.sys.sunrise),
					Utils.epochToMillis(currentWeather.sys.sunset),
					parseForecastItems(forecast, currentWeather.sys.sunrise, currentWeather.sys.sunset));
		}

		private ArrayList<WeatherData.ForecastData> parseForecastItems(final Forecast forecast,
				final long sunrise, final long sunset) {
			final ArrayList<WeatherData.ForecastData> forecastData =
					new ArrayList<WeatherData.ForecastData>();

			if (forecast != null) {
				for (final Forecast.ForecastItem forecastItem : forecast.forecastItems) {
					// API dates are epoch seconds, as this window is compared to them in seconds.
					final long updateInterval = TimeUnit.HOURS.toSeconds(3);

					// Keeps items within three hours of sunrise or sunset, so WeatherData has
					// neighbours to interpolate from. With sunrise at 06:00 and sunset at 18:00,
					// items from 03:00 to 21:00 are kept.
					if (sunrise - updateInterval <= forecastItem.date
							&& forecastItem.date <= sunset + updateInterval) {
						forecastData.add(
								new WeatherData.ForecastData(Utils.epochToMillis(forecastItem.date),
										forecastItem.main.temp,
										calcPrecipitationAmount(forecastItem.rain, forecastItem.snow)));
					}
				}
			}

			return forecastData;
		}

		private float calcPrecipitationAmount(final Rain rain, final Snow snow) {
			float amount = 0;
			if (rain != null) {
				amount += rain.precipitationVolume;
			}
			if (snow != null) {
				amount += snow.precipitationVolume;
			}

			// Normalises the total to [0,1]: rain 1.5 alone gives 0.3, and rain 2 plus snow 4
			// gives 6, capped to 5, which gives 1.0.
			amount = Math.min(amount, MAX_PRECIPITATION_VOLUME) / MAX_PRECIPITATION_VOLUME;

			return amount;
		}
	}

	static class PutWeatherDataInWearDataMap implements Action1<WeatherData> {
		@Override public void call(final WeatherData weather) {
			// blockingConnect waits up to 30 seconds. This action runs on the io scheduler after
			// observeOn, not on the main thread.
			final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(SpecializedApp.getInstance())
					.addApi(Wearable.API)
					.build();
			final ConnectionResult connectionResult =
					googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

			if (connectionResult.isSuccess()) {
				final PutDataMapRequest putDataMapRequest =
						PutDataMapRequest.create("/weather/data");
				final DataMap dataMap = putDataMapRequest.getDataMap();
				// The whole WeatherData is stored as a single Gson JSON string, so the reader must
				// deserialize it as WeatherData.
				dataMap.putString("weather_data_json",
						new Gson().toJson(weather, WeatherData.class));

				// The client is disconnected only in the result callback, keeping the connection
				// open until the write completes; the failed-connect branch disconnects at once.
				Wearable.DataApi.putDataItem(googleApiClient, putDataMapRequest.asPutDataRequest())
						.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
							@Override public void onResult(final DataApi.DataItemResult dataItemResult) {
								googleApiClient.disconnect();
							}
						});
			} else {
				googleApiClient.disconnect();
			}
		}
	}

	static class LogError implements Action1<Throwable> {
		@Override public void call(final Throwable throwable) {
			// Terminal handler for the whole chain; after an error nothing is sent to the watch.
			Timber.e(throwable, "Could not fetch weather data");
		}
	}
}
