package com.dorsavia.watchface.api;

import com.dorsavia.watchface.BuildConfig;
import com.dorsavia.watchface.Private;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Builds the OpenWeatherMap client. Temperatures come in Fahrenheit and wind speeds in mph, as
 * WeatherData stores them.
 */
public class WeatherApis {
    /** System property that points the app at another OpenWeatherMap endpoint. */
    public static final String ENDPOINT_PROPERTY = "openweathermap.endpoint";
    /**
     * Overridden through ENDPOINT_PROPERTY, which StartApp points at a local server.
     */
    private static final String DEFAULT_ENDPOINT = "http://api.openweathermap.org/data/2.5";

    /**
     * Builds a new adapter on every call and reads the endpoint property at that moment, so set
     * the property before calling.
     */
    public static WeatherApi getApi() {
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Debug builds send the dev key and release builds the prod key.
                        request.addQueryParam("APPID", BuildConfig.DEBUG
                                ? Private.OpenWeatherMap.API_KEY_DEV : Private.OpenWeatherMap.API_KEY_PROD);
                        // Imperial gives Fahrenheit and mph; changing it breaks the units that
                        // WeatherData and the conversions in Utils expect.
                        request.addQueryParam("units", "imperial");
                    }
                })
                .build()
                .create(WeatherApi.class);
    }
}
