package com.dorsavia.watchface.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.dorsavia.watchface.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Conversions, formatting and resource helpers shared by the watch face and the companion.
 */
public class Utils {
    /** Returns {width, height} of the screen in pixels. */
    public static int[] getScreenDimensPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    /** Loads the font asset whose path is held by the given string resource. */
    public static Typeface loadTypeface(Context context, int fontNameStringRes) {
        // The string resource holds an asset path; a missing asset makes createFromAsset throw.
        return Typeface.createFromAsset(context.getAssets(), context.getString(fontNameStringRes));
    }

    /**
     * Decodes at full size, then scales with filtering to the rounded size, e.g. 47.6 by 20.4
     * gives 48 by 20.
     */
    public static Bitmap loadScaledBitmapRes(Resources res, int resId, float width, float height) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.round(height), true);
    }

    /** Returns a copy of the image in one colour, keeping the image's alpha. */
    public static Bitmap createColorizedImage(Bitmap image, int color) {
        Bitmap colorized = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps each pixel's alpha from the image and takes the colour from the filter, so
        // transparent pixels stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(colorized).drawBitmap(image, 0, 0, paint);
        return colorized;
    }

    public static String toTimeText(long timeMillis, boolean is24Hour) {
        // h gives 1 to 12 without a leading zero, H gives 0 to 23, with no AM/PM marker; e.g.
        // 13:05 is "1:05" or "13:05", in the default time zone.
        return new SimpleDateFormat(is24Hour ? "H:mm" : "h:mm", Locale.US).format(timeMillis);
    }

    public static String formatTwoDigitNum(int num) {
        // Locale.US keeps ASCII digits whatever the default locale is; 7 gives "07", 123 stays
        // "123".
        return String.format(Locale.US, "%02d", num);
    }

    public static float degreesToRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    public static float radiansToDegrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    public static float fahrenheitToCelsius(float fahrenheit) {
        // e.g. 212 gives 100 and -40 gives -40.
        return (fahrenheit - 32f) * 5f / 9f;
    }

    public static float mphToKph(float mph) {
        // The international mile; 10 mph gives 16.09344 kph.
        return mph * 1.609344f;
    }

    public static String debugTime(long timeMillis) {
        // Millisecond precision, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(timeMillis);
    }

    /** Converts seconds since the epoch to milliseconds. */
    public static long epochToMillis(long epochSeconds) {
        // e.g. 1500000000 seconds gives 1500000000000 ms.
        return TimeUnit.SECONDS.toMillis(epochSeconds);
    }

    /** The colour of resource bg_&lt;name&gt;, for a name from bg_color_name_array. */
    public static int backgroundColorForName(Context context, String colorName) {
        return colorForName(context, "bg_", colorName);
    }

    /** The logo colour (logo_&lt;name&gt;) that goes with a background colour; logo_black if none does. */
    public static int logoColorForBackgroundColor(Context context, int backgroundColor) {
        // Linear search; the first name whose background matches wins, so two names sharing a
        // background colour give the earlier one's logo.
        for (String colorName : context.getResources().getStringArray(R.array.bg_color_name_array)) {
            if (backgroundColorForName(context, colorName) == backgroundColor) {
                return colorForName(context, "logo_", colorName);
            }
        }
        // Fallback for a colour that is not in the array.
        return context.getResources().getColor(R.color.logo_black);
    }

    private static int colorForName(Context context, String prefix, String colorName) {
        Resources res = context.getResources();
        // e.g. "Light Blue" with prefix "bg_" looks up bg_light_blue. An unknown name gives id 0,
        // and getColor then throws NotFoundException.
        String name = prefix + colorName.toLowerCase(Locale.US).replace(' ', '_');
        return res.getColor(res.getIdentifier(name, "color", context.getPackageName()));
    }
}
