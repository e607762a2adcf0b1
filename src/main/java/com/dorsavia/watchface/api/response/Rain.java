package com.dorsavia.watchface.api.response;

import com.google.gson.annotations.SerializedName;

/** Gson binding for the "rain" object: volume in mm over the last 3 hours. */
public class Rain {
    /**
     * The JSON key starts with a digit, so it is bound by name; 0 when absent.
     */
    @SerializedName("3h")
    public float precipitationVolume;
}
