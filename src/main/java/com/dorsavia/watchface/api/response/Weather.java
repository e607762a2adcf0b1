package com.dorsavia.watchface.api.response;

import com.google.gson.annotations.SerializedName;

/** Gson binding for one entry of the "weather" array. */
public class Weather {
    public int id;
    /**
     * JSON "main" is bound to title; description and icon keep their JSON names.
     */
    @SerializedName("main")
    public String title;
    public String description;
    /** Icon code such as "10d", which the watch face turns into the drawable ic_weather_10d. */
    public String icon;
}
