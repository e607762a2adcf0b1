package com.dorsavia.watchface.api;

import com.dorsavia.watchface.api.response.CurrentWeather;
import com.dorsavia.watchface.api.response.Forecast;

import retrofit.http.GET;
import retrofit.http.Query;
import rx.Observable;

/**
 * OpenWeatherMap 2.5 calls; WeatherApis adds the API key and the units to each.
 */
public interface WeatherApi {
    /**
     * Paths are relative to the endpoint set in WeatherApis, so this is /data/2.5/weather by
     * default.
     */
    @GET("/weather")
    Observable<CurrentWeather> currentWeather(@Query("lat") double lat, @Query("lon") double lon);

    /**
     * Takes the same query as currentWeather; the key and units are added by the interceptor, not
     * here.
     */
    @GET("/forecast")
    Observable<Forecast> forecast(@Query("lat") double lat, @Query("lon") double lon);
}
