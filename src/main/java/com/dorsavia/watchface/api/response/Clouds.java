package com.dorsavia.watchface.api.response;

import com.google.gson.annotations.SerializedName;

/** Gson binding for the "clouds" object: cloudiness in percent. */
public class Clouds {
    /**
     * Bound from the JSON key "all"; stays 0 when it is absent.
     */
    @SerializedName("all")
    public int cloudiness;
}
