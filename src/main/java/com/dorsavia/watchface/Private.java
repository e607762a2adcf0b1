/*
 * Holds OpenWeatherMap API key constants, one for production and one for development.
 */
package com.dorsavia.watchface;

public class Private {
    public static final class OpenWeatherMap {
        public static final String API_KEY_PROD = "YOUR_OPENWEATHERMAP_API_KEY_PROD";
        public static final String API_KEY_DEV = "YOUR_OPENWEATHERMAP_API_KEY_DEV";
    }
}
