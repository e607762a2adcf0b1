/*
 * Holds a forecast decoded by Gson: one City block plus a list of ForecastItem entries, each with
 * its own readings, weather list, clouds, precipitation and wind. Main here is a separate type
 * from CurrentWeather.Main and reads pressure as a float.
 */
package com.dorsavia.watchface.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Forecast {
    public City city;
    /**
     * If the JSON has no list key, Gson leaves this field null rather than an empty list.
     */
    @SerializedName("list")
    public List<ForecastItem> forecastItems;

    public static class City {
        @SerializedName("id")
        public long cityId;
        @SerializedName("coord")
        public Coordinates coordinates;
        public String name;
        @SerializedName("country")
        public String countryCode;
    }

    public static class ForecastItem {
        public Main main;
        public List<Weather> weather;
        public Clouds clouds;
        public Snow snow;
        public Rain rain;
        public Wind wind;
        @SerializedName("dt")
        public long date;
        @SerializedName("dt_txt")
        public String dateText;
    }

    public static class Main {
        public float temp;
        @SerializedName("temp_min")
        public float tempMin;
        @SerializedName("temp_max")
        public float tempMax;
        public float pressure;
        public int humidity;
    }
}
