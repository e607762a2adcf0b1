/*
 * Holds current weather decoded by Gson from a JSON object, matching fields to keys by name or by
 * their SerializedName annotation. Keys missing from the JSON leave fields null or zero.
 */
package com.dorsavia.watchface.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CurrentWeather {
    @SerializedName("coord")
    public Coordinates coordinates;
    public List<Weather> weather;
    public Main main;
    public Wind wind;
    public Rain rain;
    public Snow snow;
    public Clouds clouds;
    @SerializedName("dt")
    public long date;
    public System sys;
    @SerializedName("id")
    public long cityId;
    public String name;

    public static class Main {
        public float temp;
        public int pressure;
        public int humidity;
        @SerializedName("temp_min")
        public float tempMin;
        @SerializedName("temp_max")
        public float tempMax;
    }

    /**
     * Inside CurrentWeather the simple name System resolves to this nested class, so
     * java.lang.System must be written out in full here.
     */
    public static class System {
        @SerializedName("country")
        public String countryCode;
        public long sunrise;
        public long sunset;
    }
}
