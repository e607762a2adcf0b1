package com.dorsavia.watchface.common;

import com.dorsavia.watchface.R;

/**
 * Values shared by the watch face and the companion settings screen.
 */
public class Constants {
    /**
     * Stored in config by constant name, e.g. "METRIC" under UNITS, so renaming a constant changes
     * the stored value.
     */
    public enum Units { IMPERIAL, METRIC }

    /** String resource ids, read with getString where a default is needed. */
    public static final int DEFAULT_BACKGROUND_COLOR_NAME = R.string.color_black;
    /**
     * A resource id, not the text; resolve it with getString before comparing.
     */
    public static final int DEFAULT_UNITS = R.string.units_imperial;
}
