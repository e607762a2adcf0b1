package com.dorsavia.watchface.api.response;

import com.google.gson.annotations.SerializedName;

/** Gson binding for the "snow" object: volume in mm over the last 3 hours. */
public class Snow {
    /**
     * Same "3h" key as Rain; stays 0 when the response omits it.
     */
    @SerializedName("3h")
    public float precipitationVolume;
}
