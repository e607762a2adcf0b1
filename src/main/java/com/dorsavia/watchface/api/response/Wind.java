package com.dorsavia.watchface.api.response;

import com.google.gson.annotations.SerializedName;

/** Gson binding for the "wind" object. */
public class Wind {
    /**
     * In mph, given the imperial units WeatherApis requests.
     */
    public float speed;
    /**
     * JSON "deg" is bound here, in degrees.
     */
    @SerializedName("deg")
    public float direction;
}
