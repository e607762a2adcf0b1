package com.dorsavia.watchface.api.response;

/** Gson binding for the "coord" object. */
public class Coordinates {
    /**
     * Field names match the JSON keys exactly, so renaming them breaks parsing.
     */
    public double lat;
    public double lon;
}
