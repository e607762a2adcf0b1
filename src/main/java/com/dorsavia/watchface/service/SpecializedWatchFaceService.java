/*
 * Draws a watch face that shows the time, a precipitation graph for the daylight hours between
 * sunrise and sunset, sunrise and sunset times, temperature with a trend arrow, and wind speed
 * with a direction arrow. Drawing happens on a canvas. While the face is visible, the engine
 * connects to the Wearable Data API. It fetches the current weather and config DataMaps and then
 * listens for changes to them. New weather data rebuilds the cached precipitation paths and the
 * weather icon, and config changes set the colors, units and animation rate. Each onDraw reads the
 * clock, then paints the background, logo, graph, sunlight info, and time and weather, in that
 * order, so later layers sit on top. Ambient, low-bit and burn-in flags from the system switch
 * paint styles, typefaces, icons and anti-aliasing.
 */
package com.dorsavia.watchface.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.dorsavia.watchface.R;
import com.dorsavia.watchface.common.Constants;
import com.dorsavia.watchface.common.SpecializedDataMapUtils;
import com.dorsavia.watchface.common.Utils;
import com.dorsavia.watchface.common.WeatherData;
import com.dorsavia.watchface.util.WeatherUpdateScheduler;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SpecializedWatchFaceService extends CanvasWatchFaceService {
    /**
     * Guards the API 21 calls: the weather update scheduler and the stable bottom inset used to
     * detect a flat tire.
     */
    private static final boolean HAS_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private static final String COLON_STRING = ":";
    private static final String FORMAT_12_HOUR = "hh";
    private static final String FORMAT_24_HOUR = "HH";
    /**
     * Shown in place of the sunrise and sunset times while weatherData is null.
     */
    private static final String NO_DATA_TIME = "‑‑:‑‑";
    /**
     * Shown in place of the temperature and wind speed while weatherData is null.
     */
    private static final String NO_DATA_MEASUREMENT = "――";

    /**
     * A half-second tick lets the colon blink: drawTimeText shows it only during the first 500 ms
     * of each second.
     */
    private static final long NORMAL_UPDATE_RATE_MS = 500L;
    /**
     * With animations off, the handler wakes once a minute, aligned to the minute boundary,
     * because nothing changes between minutes.
     */
    private static final long NO_ANIM_UPDATE_RATE_MS = 60000L;

    // Build.DEVICE of the Sony SmartWatch 3; animations are disabled on it.
    private static final String SONY_SMARTWATCH_3 = "tetra";

    /**
     * Extra key read from the ACTION_TIMEZONE_CHANGED broadcast to get the new zone ID.
     */
    private static final String EXTRA_TIME_ZONE = "time-zone";

    /**
     * These typefaces are static, so they are shared by every engine instance and loaded at most
     * once by loadUnloadedFonts.
     */
    private static Typeface vonnesBoldOutlineTypeface;
    private static Typeface vonnesBoldTypeface;
    private static Typeface vonnesTypeface;

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        // Every piece of drawing and connection state lives in the engine, so each call gets a
        // fresh, independent engine.
        return new SpecializedWatchfaceEngine();
    }

    /**
     * The engine is its own GoogleApiClient callback target, set up in onCreate, and its own
     * DataApi listener, added in onConnected and removed when the face becomes invisible.
     */
    class SpecializedWatchfaceEngine extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        private static final int MSG_UPDATE_TIME = 0;

        private static final float TIME_MARGIN_BOTTOM_PCT = 0.075f;
        /**
         * Used in several roles: the straight graph's bottom edge as a fraction of height, the
         * space excluded from the time area, part of the graph's horizontal margin as a fraction
         * of width, and the inner cut-out margin of the round graph.
         */
        private static final float FORECAST_GRAPH_BOTTOM_PCT = 0.125f;

        /**
         * Half the side of each square grid dot, as a fraction of width; each dot is drawn as a 2
         * * radius square.
         */
        private static final float DOT_RADIUS_PCT = 0.00175f;

        /**
         * The horizontal gap between straight-graph dots, as a fraction of width; the dot diameter
         * is added to it to get the step.
         */
        private static final float DOT_SPACING_HORIZONTAL_PCT = 0.0125f;
        /**
         * Spacing between dot rows as a fraction of height on square screens; on round screens the
         * same value, times width, is the step between arc radii.
         */
        private static final float DOT_SPACING_VERTICAL_PCT = 0.0375f;
        /**
         * Step in degrees between dots along each arc of the round graph.
         */
        private static final float DOT_SPACING_ANGLE = 2f;

        private static final float FORECAST_GRAPH_MARGIN_TOP_PCT = 0.05f;
        
        /**
         * Radial depth of the round graph band as a fraction of height; precipitation 0 maps to
         * the inner edge and 1 to the outer.
         */
        private static final float FORECAST_GRAPH_HEIGHT_PCT = 0.075f;
        
        /**
         * Degrees left empty at each end of the round graph, so daylight runs from 165° at sunrise
         * down to 15° at sunset.
         */
        private static final float FORECAST_GRAPH_MARGIN_ANGLE = 15f;

        /**
         * Thickness of the "now" indicator (a bar or a radial line) as a fraction of width.
         */
        private static final float CURRENT_SUNLIGHT_INDICATOR_WIDTH_PCT = 0.00625f;

        private static final float SUNLIGHT_INFO_MARGIN_HORIZONTAL_PCT = 0.05f;
        private static final float SUNLIGHT_ICON_SIZE_PCT = 0.075f;
        private static final float SUNLIGHT_LABEL_MARGIN_TOP_PCT = 0.0375f;

        /**
         * On round screens the sunrise and sunset icons move down to 42.5% of height so they clear
         * the curved graph.
         */
        private static final float SUNLIGHT_ICON_MARGIN_TOP_ROUND_PCT = 0.425f;
        private static final float SUNLIGHT_LABEL_TEXT_HEIGHT_ROUND_PCT = 0.05f;

        private static final float WEATHER_ICON_MARGIN_LEFT_PCT = 0.025f;
        private static final float WEATHER_ICON_SIZE_PCT = 0.075f;
        private static final float LABEL_TEXT_HEIGHT_PCT = 0.075f;

        private static final float ARROW_MARGIN_VERTICAL_PCT = 0.015f;
        private static final float ARROW_MARGIN_LEFT_PCT = 0.01875f;
        private static final float WIND_MARGIN_LEFT_PCT = 0.0625f;
        private static final float ARROW_ICON_WIDTH_PCT = 0.025f;

        /**
         * Used as both the width and the height when the square arrow bitmap is loaded.
         */
        private static final float ARROW_ICON_HEIGHT_PCT = 0.05f;

        /**
         * Reference strings measured for layout, so text heights stay fixed whatever digits are
         * showing.
         */
        private static final String DEFAULT_TIME_TEXT = "12:00";
        private static final String DEFAULT_TEMPERATURE_TEXT = "0°";

        /**
         * Screen size in pixels. On a round screen with a flat tire, onApplyWindowInsets sets both
         * to the larger dimension.
         */
        float width;
        float height;


        /* Handler to update the time periodically in interactive mode. */
        final Handler mUpdateTimeHandler = new Handler() {
            // Redraws, then reschedules at the next multiple of the update rate so ticks stay
            // aligned to the wall clock. Example: at a time ending in 12,345 ms with a 500 ms
            // rate, the delay is 500 - 345 = 155 ms, so the next tick lands on 12,500.
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long updateRate = mUseAnimations ? NORMAL_UPDATE_RATE_MS : NO_ANIM_UPDATE_RATE_MS;
                            long delayMs = updateRate
                                    - (timeMs % updateRate);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /* Receiver to update the time zone. */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets Time to the broadcast's zone before setting it to now, then points the
                // hour formatters at the same zone so the hour and minute texts agree.
                time.clear(intent.getStringExtra(EXTRA_TIME_ZONE));
                time.setToNow();
                updateHourFormatTimeZone();
            }
        };
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * Registered on all of Settings.System with descendants included, so any system setting
         * change re-reads the 24-hour preference and redraws.
         */
        final ContentObserver mFormatChangeObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                updateFormat();
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateFormat();
            }

            private void updateFormat() {
                is24HourMode = android.text.format.DateFormat.is24HourFormat(SpecializedWatchFaceService.this);
                invalidate();
            }
        };
        boolean mRegisteredFormatChangeObserver = false;

        Paint backgroundPaint;
        Paint iconPaint;
        Paint forecastDotPaint;
        Paint forecastCurrentTimePaint;
        /**
         * The diamond is built once around the origin. Each draw copies it into the translated
         * path and moves the copy, so the original is never displaced.
         */
        Path mCurrentTimeDiamondPath;
        Path mCurrentTimeDiamondTranslatedPath;

        Paint precipitationLinePaint;
        Paint precipitationFillPaint;

        Paint timeTextPaint;
        Paint labelPaint;

        /**
         * Chooses between the hh and HH formatters in drawTimeText and the time format used for
         * the sunrise and sunset labels.
         */
        boolean is24HourMode;
        private Time time;

        /**
         * Chooses the handler tick rate and whether the colon blinks; the USE_ANIMATIONS config
         * key sets it.
         */
        boolean mUseAnimations;

        /**
         * Each *Ambient bitmap is an outline variant while burn-in protection is on; otherwise it
         * is the very same object as its normal counterpart.
         */
        Bitmap sunriseIcon;
        Bitmap sunriseIconAmbient;
        Bitmap weatherIcon;
        Bitmap weatherIconAmbient;
        Bitmap sunsetIcon;
        Bitmap sunsetIconAmbient;
        Bitmap arrowIcon;
        Bitmap arrowIconAmbient;
        Bitmap logoBitmap;

        /**
         * The last peek card rectangle; its height is subtracted from the space available for the
         * time text.
         */
        Rect mCardBounds;
        /**
         * Scratch rectangle reused for every text measurement.
         */
        Rect mTextBounds;
        /**
         * The straight graph's rectangle; it is also the frame used to convert the straight path
         * into polar coordinates on round screens.
         */
        RectF mGraphBounds;

        boolean mRound;
        boolean mLowBitAmbient;
        boolean mBurnInProtection;
        /**
         * The ambient state tracked by this engine; onAmbientModeChanged acts only when the new
         * value differs from this one.
         */
        boolean mAmbient;

        /**
         * Formatters for the hour only; updateHourFormatTimeZone keeps their zone in step with
         * time.
         */
        private SimpleDateFormat sdfHour12;
        private SimpleDateFormat sdfHour24;

        /**
         * Starts as IMPERIAL until the UNITS config key replaces it.
         */
        private Constants.Units units;

        /**
         * Stays null until the first fetch or data event; every draw helper falls back to
         * placeholders or defaults while it is null.
         */
        private WeatherData weatherData;

        int bgColor;
        int logoColor;
        int precipLineColor;
        int precipFillColor;

        /**
         * Cached in screen coordinates and rebuilt only when weather data or the screen shape
         * changes, not on each frame.
         */
        Path mPrecipitationLinePath;
        Path mPrecipitationFillPath;

        /**
         * Scratch points. forecastPoint and nextForecastPoint hold consecutive vertices while
         * paths are built, and mCurrentTimePoint is also reused as output during rounded mapping.
         */
        PointF mCurrentTimePoint;
        PointF forecastPoint;
        PointF nextForecastPoint;

        private WeatherUpdateScheduler weatherUpdateScheduler;

        GoogleApiClient mGoogleApiClient;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            Resources res = SpecializedWatchFaceService.this.getResources();

            // Fonts must be loaded first, because createTimeTextPaint and createLabelPaint read
            // the static typefaces.
            loadUnloadedFonts();

            // Width and height must be set here, before everything below that is sized from them.
            int[] screenDimens = Utils.getScreenDimensPx(SpecializedWatchFaceService.this);
            width = screenDimens[0];
            height= screenDimens[1];

            mCardBounds = new Rect();
            mTextBounds = new Rect();
            mGraphBounds = new RectF();
            // Example on a 320×320 screen: dot radius 0.56, horizontal margin 5.12 + 40 = 45.12.
            // The bounds are therefore left 45.12, top 16, right 274.88, bottom 40.
            mGraphBounds.set(getGraphHorizontalMargin(),
                    FORECAST_GRAPH_MARGIN_TOP_PCT * height,
                    width - getGraphHorizontalMargin(),
                    FORECAST_GRAPH_BOTTOM_PCT * height);
            mTempMatrix = new Matrix();

            mCurrentTimePoint = new PointF();
            forecastPoint = new PointF();
            nextForecastPoint = new PointF();

            // Both formatters show only the hour. Their time zone is set later by
            // updateHourFormatTimeZone.
            sdfHour12 = new SimpleDateFormat(FORMAT_12_HOUR);
            sdfHour24 = new SimpleDateFormat(FORMAT_24_HOUR);
            is24HourMode = android.text.format.DateFormat.is24HourFormat(getApplicationContext());
            time = new Time();

            mUseAnimations = true;

            // Short peek cards, an interruptive card background, and the system clock hidden,
            // because the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(SpecializedWatchFaceService.this)
                            .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                            .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                            .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR | WatchFaceStyle.PROTECT_STATUS_BAR)
                            .setShowSystemUiTime(false)
                            .build()
            );

            // Only built here; connect is called each time the face becomes visible.
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .build();

            // mBurnInProtection is still false at this point, so each ambient icon aliases its
            // normal icon until onPropertiesChanged reports otherwise.
            loadStaticIcons();

            // Black defaults are used until a BACKGROUND_COLOR config arrives.
            bgColor = res.getColor(R.color.bg_black);
            logoColor = res.getColor(R.color.logo_black);

            backgroundPaint = createBackgroundPaint();
            // Needs logoColor, so it must come after the color fields are set.
            logoBitmap = createLogoBitmap();

            iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            forecastDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            forecastDotPaint.setColor(res.getColor(R.color.white_half));

            forecastCurrentTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            forecastCurrentTimePaint.setColor(Color.WHITE);
            forecastCurrentTimePaint.setStyle(Paint.Style.FILL);

            // These paints are created before their colors are chosen. setPrecipitationPaintColors
            // further down assigns the colors and needs the paints to exist.
            precipitationLinePaint = createPrecipitationLinePaint();
            precipitationFillPaint = createPrecipitationFillPaint();

            mCurrentTimeDiamondPath = createCurrentTimeDiamondPath();
            mCurrentTimeDiamondTranslatedPath = new Path();

            mPrecipitationLinePath = new Path();
            mPrecipitationFillPath = new Path();

            timeTextPaint = createTimeTextPaint();
            labelPaint = createLabelPaint();

            setPrecipitationPaintColors(bgColor);

        	units = Constants.Units.IMPERIAL;
            // The scheduler exists only on Lollipop and later, and onDestroy cancels it under the
            // same guard.
            if (HAS_LOLLIPOP) {
                weatherUpdateScheduler = new WeatherUpdateScheduler(SpecializedWatchFaceService.this);
                weatherUpdateScheduler.scheduleNextUpdate();
            }
        }

        /**
         * Each typeface is loaded only while its static field is null, so later engines reuse the
         * ones already loaded.
         */
        private void loadUnloadedFonts() {
            if (vonnesBoldOutlineTypeface == null) {
                vonnesBoldOutlineTypeface = Utils.loadTypeface(getApplicationContext(),
                        R.string.font_vonnes_bold_condensed_monospaced_outline);
            }
            if (vonnesBoldTypeface == null) {
                vonnesBoldTypeface = Utils.loadTypeface(getApplicationContext(),
                        R.string.font_vonnes_bold_condensed_monospaced);
            }
            if (vonnesTypeface == null) {
                vonnesTypeface = Utils.loadTypeface(getApplicationContext(),
                        R.string.font_vonnes_condensed);
            }
        }

        private Bitmap createLogoBitmap() {
            // The logo is a square, 80% of the screen height on each side, tinted with the current
            // logoColor.
            float logoSize = height * 0.8f;
            Bitmap bitmap = Utils.loadScaledBitmapRes(SpecializedWatchFaceService.this.getResources(), R.drawable.specialized_logo, logoSize, logoSize);
            return Utils.createColorizedImage(bitmap, logoColor);
        }

        private Paint createBackgroundPaint() {
            float maxDimen = Math.max(width, height);
            Bitmap bgBitmap = Utils.loadScaledBitmapRes(SpecializedWatchFaceService.this.getResources(), R.drawable.carbon_fiber, maxDimen, maxDimen);
            // The square texture is as large as the larger screen dimension. It is clamped
            // horizontally and repeated vertically when painted over the full screen.
            Shader bgShader = new BitmapShader(bgBitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setShader(bgShader);
            return paint;
        }

        private Paint createTimeTextPaint() {
            Paint paint = new Paint();
            // Anti-aliasing is turned off only when the screen is both low-bit and in ambient
            // mode.
            paint.setAntiAlias(!mLowBitAmbient || !mAmbient);
            paint.setColor(Color.WHITE);
            // Sized from the height left after the graph and any peek card. Example: on a 320 px
            // square screen with no card, available height is 280, giving a text size of 96; on a
            // round screen the same height gives 75.6.
            float textHeightProportionAvailable = mRound ? 0.27f : 0.34285715f;
            paint.setTextSize(getAvailableHeight() * textHeightProportionAvailable);
            // Outline glyphs are used only in ambient mode with burn-in protection, so fewer
            // pixels stay lit.
            paint.setTypeface(mBurnInProtection && mAmbient ? vonnesBoldOutlineTypeface : vonnesBoldTypeface);
            return paint;
        }

        private Paint createLabelPaint() {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            // Example: a 320 px wide screen gives a 24 px label size.
            paint.setTextSize(width * LABEL_TEXT_HEIGHT_PCT);
            paint.setTypeface(vonnesTypeface);
            return paint;
        }

        private Paint createPrecipitationLinePaint() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(!mLowBitAmbient || !mAmbient);
            paint.setColor(precipLineColor);
            paint.setStrokeWidth(width * 0.003125f);
            paint.setStyle(Paint.Style.STROKE);
            return paint;
        }

        private Paint createPrecipitationFillPaint() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(!mLowBitAmbient || !mAmbient);
            paint.setColor(precipFillColor);
            paint.setStyle(Paint.Style.FILL);
            return paint;
        }

        private Path createCurrentTimeDiamondPath() {
            // Vertices at (0,-r), (r,0), (0,r) and (-r,0) around the origin; on a 320 px screen r
            // is 6.
            float radius = 0.01875f * width;

            Path path = new Path();
            path.moveTo(0, -radius);
            path.rLineTo(radius, radius);
            path.rLineTo(-radius, radius);
            path.rLineTo(-radius, -radius);
            path.close();
            return path;
        }

        /**
         * Reloads a bitmap only when it is missing or its size no longer matches the current
         * width, so repeated calls after property changes stay cheap.
         */
        private void loadStaticIcons() {
            Resources res = SpecializedWatchFaceService.this.getResources();

            float iconSize = SUNLIGHT_ICON_SIZE_PCT * width;
        	float arrowIconSize = ARROW_ICON_HEIGHT_PCT * width;

        	if (shouldLoadStaticIcon(sunriseIcon, iconSize)) {
        		sunriseIcon = Utils.loadScaledBitmapRes(res, R.drawable.ic_sunrise, iconSize, iconSize);
            }
        	if (shouldLoadStaticIcon(sunsetIcon, iconSize)) {
	        	sunsetIcon = Utils.loadScaledBitmapRes(res, R.drawable.ic_sunset, iconSize, iconSize);
	        }
        	if (shouldLoadStaticIcon(arrowIcon, arrowIconSize)) {
	        	arrowIcon = Utils.loadScaledBitmapRes(res, R.drawable.ic_arrow, arrowIconSize, arrowIconSize);
	        }

            if (mBurnInProtection) {
                // The identity check catches the aliased state left from when burn-in protection
                // was off, forcing a separate outline bitmap to be loaded.
                if (sunriseIconAmbient == sunriseIcon || shouldLoadStaticIcon(sunriseIconAmbient, iconSize)) {
                    sunriseIconAmbient = Utils.loadScaledBitmapRes(res, R.drawable.ic_sunrise_outline, iconSize, iconSize);
                }
                if (sunsetIconAmbient == sunsetIcon || shouldLoadStaticIcon(sunsetIconAmbient, iconSize)) {
                    sunsetIconAmbient = Utils.loadScaledBitmapRes(res, R.drawable.ic_sunset_outline, iconSize, iconSize);
                }
                if (arrowIconAmbient == arrowIcon || shouldLoadStaticIcon(arrowIconAmbient, arrowIconSize)) {
                    arrowIconAmbient = Utils.loadScaledBitmapRes(res, R.drawable.ic_arrow_outline, arrowIconSize, arrowIconSize);
                }
            } else {
                // Without burn-in protection, the ambient fields point at the same bitmaps, so
                // draw code can always pick by mAmbient alone.
                sunriseIconAmbient = sunriseIcon;
                sunsetIconAmbient = sunsetIcon;
                arrowIconAmbient = arrowIcon;
            }
        }

    	private boolean shouldLoadStaticIcon(Bitmap icon, float newHeight) {
    		// Compares the stored width against the wanted size, which works because every static
    		// icon is loaded square.
    		return icon == null || Math.abs(icon.getWidth() - newHeight) >= 0.0001f;
    	}

        /**
         * The drawable is looked up by name: "ic_weather_" plus the condition code, with
         * "_outline" added for the burn-in variant. Nothing is loaded while there is no data or no
         * icon code.
         */
        private void loadWeatherIcon() {
            if (weatherData == null || TextUtils.isEmpty(weatherData.currentConditionsIcon)) {
                return;
            }

            String iconName = "ic_weather_" + weatherData.currentConditionsIcon;
            int iconId = getResources().getIdentifier(iconName, "drawable", getPackageName());
            weatherIcon = Utils.loadScaledBitmapRes(getResources(),
                    iconId, height * WEATHER_ICON_SIZE_PCT, height * WEATHER_ICON_SIZE_PCT);

            if (mBurnInProtection) {
                iconName += "_outline";
                iconId = getResources().getIdentifier(iconName, "drawable", getPackageName());
                weatherIconAmbient = Utils.loadScaledBitmapRes(getResources(),
                        iconId, height * WEATHER_ICON_SIZE_PCT, height * WEATHER_ICON_SIZE_PCT);
            } else {
                weatherIconAmbient = weatherIcon;
            }
        }

        @Override
        public void onDestroy() {
            // Drops any pending tick so the handler does not call invalidate after the engine is
            // destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (HAS_LOLLIPOP) {
                weatherUpdateScheduler.cancelNextUpdate();
            }

            super.onDestroy();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            boolean isRound = insets.isRound();
            // Compared before mRound is overwritten, so the shape-dependent rebuild below runs
            // only when the shape actually flips.
            boolean isUpdated = mRound != isRound;
            mRound = isRound;

            int flatTireHeight = getFlatTireHeight(insets);
            Timber.d("onApplyWindowInsets: " + (isRound ? "round"
                    + ((flatTireHeight > 0) ? " w/ flat tire of height " + flatTireHeight : "") : "square"));

            int[] screenDimens = Utils.getScreenDimensPx(getApplicationContext());
            // A round screen with a bottom inset is a flat tire; both sides are set to the larger
            // dimension so the layout treats it as a full circle. Example: a 320×290 screen with a
            // 30 px inset becomes 320×320.
            if (flatTireHeight > 0 && mRound) {
                width    = height = Math.max(screenDimens[0], screenDimens[1]);
            } else {
                width  = screenDimens[0];
                height = screenDimens[1];
            }

            if (isUpdated) {
                // The time paint size and the precipitation path geometry both depend on mRound,
                // so both are rebuilt.
                updateUiForDeviceShape();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private int getFlatTireHeight(WindowInsets insets) {
            return HAS_LOLLIPOP ? insets.getStableInsetBottom() : 0;
        }

        /**
         * Each flag is compared with the stored value, so restyling and icon reloads happen only
         * on a real change.
         */
        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            boolean uiUpdated = false;

            boolean burnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            if (mBurnInProtection != burnInProtection) {
                mBurnInProtection = burnInProtection;
                uiUpdated = true;

                // The diamond stays filled and the time uses solid glyphs unless burn-in
                // protection and ambient mode are both on.
                updateCurrentTimeDiamond(!mBurnInProtection || !mAmbient);
                updateTimeTextTypeface(mBurnInProtection && mAmbient);

                // The outline icon variants depend on burn-in protection, so both the static icons
                // and the weather icon are reloaded.
                loadStaticIcons();
                loadWeatherIcon();
            }

            boolean lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            if (mLowBitAmbient != lowBitAmbient) {
                mLowBitAmbient = lowBitAmbient;
                uiUpdated = true;

                updatePaintAntiAliasFlag(!mLowBitAmbient || !mAmbient);
            }

            if (uiUpdated) {
                invalidate();
            }
            Timber.d("onPropertiesChanged: burn-in protection = %b, low-bit ambient = %b", mBurnInProtection, mLowBitAmbient);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                updatePaintAntiAliasFlag(!mLowBitAmbient || !mAmbient);
                updateCurrentTimeDiamond(!mBurnInProtection || !mAmbient);
                updateTimeTextTypeface(mBurnInProtection && mAmbient);
                // The precipitation colors switch to white and half-white in ambient mode and back
                // to the background-based colors otherwise.
                setPrecipitationPaintColors(bgColor);
                invalidate();
            }

            updateTimer();
        }

        private void updateUiForDeviceShape() {
        	timeTextPaint = createTimeTextPaint();

            if (weatherData != null) {
                // Rebuilds from the current forecast arrays, so the cached paths match the new
                // shape.
                buildPrecipitationPaths(weatherData.getForecastTimesMillis(), weatherData.getForecastPrecipitationPercentages());
            }
        }

        private void updatePaintAntiAliasFlag(boolean antiAlias) {
            // Set anti-alias paint flag off/on depending on if low bit is set and if in ambient mode.
            backgroundPaint.setAntiAlias(antiAlias);
            iconPaint.setAntiAlias(antiAlias);
            forecastDotPaint.setAntiAlias(antiAlias);
            forecastCurrentTimePaint.setAntiAlias(antiAlias);
            precipitationLinePaint.setAntiAlias(antiAlias);
            precipitationFillPaint.setAntiAlias(antiAlias);
            timeTextPaint.setAntiAlias(antiAlias);
            labelPaint.setAntiAlias(antiAlias);
        }

        private void updateCurrentTimeDiamond(boolean shouldFill) {
            forecastCurrentTimePaint.setStyle(shouldFill ? Paint.Style.FILL : Paint.Style.STROKE);
        }

        private void updateTimeTextTypeface(boolean useOutline) {
            timeTextPaint.setTypeface(useOutline ? vonnesBoldOutlineTypeface : vonnesBoldTypeface);
        }

        /**
         * The card height changes the available height, so the time paint is recreated with a new
         * text size.
         */
        @Override
        public void onPeekCardPositionUpdate(Rect bounds) {
            super.onPeekCardPositionUpdate(bounds);
            Timber.d("onPeekCardPositionUpdate: " + bounds);

            if (!bounds.equals(mCardBounds)) {
                mCardBounds.set(bounds);
                timeTextPaint = createTimeTextPaint();
                invalidate();
            }
        }

        /**
         * Example: a height of 320 with no card gives 0.875 × 320 = 280; a card 100 px tall leaves
         * 180.
         */
        private float getAvailableHeight() {
            return (1f - FORECAST_GRAPH_BOTTOM_PCT) * height - mCardBounds.height();
        }

        private void updateTimer() {
            // Clears any pending tick before starting a new one, so two chains never run at once.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // In ambient mode, onTimeTick drives the once-a-minute redraw instead of the handler.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
        	// Refreshed once per frame, and every draw helper below reads this same instant.
        	time.set(System.currentTimeMillis());

            // Drawing order is the layering order: background, logo, graph, sunlight info, and
            // finally the time and weather on top.
            drawBackground(canvas);
            drawLogo(canvas);
            if (mRound) {
            	drawRoundedForecastGraph(canvas);
            } else {
            	drawStraightForecastGraph(canvas);
            }
           	drawSunlightInfo(canvas);
            drawTimeAndWeather(canvas);
        }
        
        private void drawBackground(Canvas canvas) {
            // Ambient mode shows plain black. Interactive mode fills with bgColor and then paints
            // the texture shader over the whole screen.
            canvas.drawColor(mAmbient ? Color.BLACK : bgColor);

            if (!mAmbient) {
                canvas.drawRect(0, 0, width, height, backgroundPaint);
            }
        }

        private void drawLogo(Canvas canvas) {
            if (!mAmbient) {
                // Centered horizontally with its top at 16.25% of the height.
                canvas.drawBitmap(logoBitmap, width / 2 - logoBitmap.getWidth() / 2, height * 0.1625f, iconPaint);
            }
        }

        /**
         * Draws three rows of dots across the graph's width, then the precipitation paths, then
         * the current-time marker during daylight.
         */
        private void drawStraightForecastGraph(Canvas canvas) {
        	setForecastDotPaintColor();

        	float dotRadius = DOT_RADIUS_PCT * width;
        	float dotHorizontalSpacing = DOT_SPACING_HORIZONTAL_PCT * width + dotRadius * 2f;
        	float dotVerticalSpacing = DOT_SPACING_VERTICAL_PCT * height;
        	float top = height * FORECAST_GRAPH_MARGIN_TOP_PCT;
        	float left = getGraphHorizontalMargin();

        	for (int row = 0; row < 3; row++) {
        		// Rows are shifted by the dot radius so the outer rows sit just inside the graph
        		// bounds. Example at 320 px: rows at y 16.56, 28 and 39.44, against bounds from 16
        		// to 40.
        		float y = top + row * dotVerticalSpacing - (row - 1) * dotRadius;
        		// Columns run from the left margin to the mirrored right margin, one horizontal
        		// step apart.
        		for (float x = left; x <= width - left; x += dotHorizontalSpacing) {
        			canvas.drawRect(x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius, forecastDotPaint);
        		}
        	}

        	drawPrecipitationGraphData(canvas);

            long now = time.toMillis(false);
            // The marker is drawn only while isDaylight reports true for now.
            if (weatherData != null && weatherData.isDaylight(now)) {
                // Uses precipitation 0.5 to place the point at the vertical middle of the graph at
                // the current daylight fraction.
                calcStraightForecastGraphPoint(now, 0.5f, mCurrentTimePoint);
                // The bar is left out in ambient mode on low-bit or burn-in screens; the diamond
                // below is still drawn, with its outline-only style.
                if ((!mLowBitAmbient && !mBurnInProtection) || !mAmbient) {
                    canvas.drawRect(mCurrentTimePoint.x,
                            mCurrentTimePoint.y - mGraphBounds.height() / 2f,
                            mCurrentTimePoint.x + width * CURRENT_SUNLIGHT_INDICATOR_WIDTH_PCT,
                            mCurrentTimePoint.y + mGraphBounds.height() / 2f,
                            forecastCurrentTimePaint);
                }
            	mTempMatrix.reset();
            	// Moves the diamond to the graph's vertical center, offset right by 1/320 of the
            	// width from the bar's left edge.
            	mTempMatrix.postTranslate(mCurrentTimePoint.x + 0.003125f * width, mCurrentTimePoint.y);
            	mCurrentTimeDiamondTranslatedPath.set(mCurrentTimeDiamondPath);
            	mCurrentTimeDiamondTranslatedPath.transform(mTempMatrix);
            	canvas.drawPath(mCurrentTimeDiamondTranslatedPath, forecastCurrentTimePaint);
            }
        }
        
        /**
         * Draws three concentric arcs of dots from 165° down to 15°, every 2° (76 dots per arc),
         * then the precipitation paths, then a radial "now" line and diamond during daylight.
         */
        private void drawRoundedForecastGraph(Canvas canvas) {
        	setForecastDotPaintColor();

            float dotRadius = DOT_RADIUS_PCT * width;

            for (int row = 0; row < 3; row++) {
                // The arc radii, as fractions of width, are 0.45, 0.4125 and 0.375 for the three
                // rows.
                float radius = (0.45f - row * DOT_SPACING_VERTICAL_PCT) * width;
                for (float angle = 180f - FORECAST_GRAPH_MARGIN_ANGLE; angle >= FORECAST_GRAPH_MARGIN_ANGLE; angle -= DOT_SPACING_ANGLE) {
                    float x = getXCoordinateFromAngleAndRadius(angle, radius);
                    float y = getYCoordinateFromAngleAndRadius(angle, radius);
                    canvas.drawRect(x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius, forecastDotPaint);
                }
            }

            drawPrecipitationGraphData(canvas);

            long now = time.toMillis(false);
            if (weatherData != null && weatherData.isDaylight(now)) {
                Paint.Style originalPaintStyle = forecastDotPaint.getStyle();
                forecastDotPaint.setStyle(Paint.Style.STROKE);
                forecastDotPaint.setStrokeWidth(CURRENT_SUNLIGHT_INDICATOR_WIDTH_PCT * width);

                // Precipitation 0 and 1 give the inner and outer edges of the band, so the line
                // spans the band at the current angle.
                calcRoundedForecastGraphPoint(now, 0f, mCurrentTimePoint);
                float x0 = mCurrentTimePoint.x, y0 = mCurrentTimePoint.y;
                calcRoundedForecastGraphPoint(now, 1f, mCurrentTimePoint);
                float x1 = mCurrentTimePoint.x, y1 = mCurrentTimePoint.y;

                if ((!mLowBitAmbient && !mBurnInProtection) || !mAmbient) {
                    canvas.drawLine(x0, y0, x1, y1, forecastCurrentTimePaint);
                }

                forecastDotPaint.setStyle(originalPaintStyle);

                mTempMatrix.reset();
                // Places the diamond at the band's mid radius on the +x axis. It is rotated by the
                // negated angle because screen y grows downward, then moved to the screen center,
                // matching the math in getYCoordinateFromAngleAndRadius.
                mTempMatrix.postTranslate(getRadiusForPrecipitationAmountPct(0.5f), 0f);
                mTempMatrix.postRotate(-getAngleForTimeMillis(now));
                mTempMatrix.postTranslate(width / 2f, height / 2f);
                mCurrentTimeDiamondTranslatedPath.set(mCurrentTimeDiamondPath);
                mCurrentTimeDiamondTranslatedPath.transform(mTempMatrix);
                canvas.drawPath(mCurrentTimeDiamondTranslatedPath, forecastCurrentTimePaint);
            }
        }

        /**
         * One dot step plus 12.5% of the width. Example at 320 px: 5.12 + 40 = 45.12.
         */
        private float getGraphHorizontalMargin() {
            float dotRadius = DOT_RADIUS_PCT * width;
            float dotHorizontalSpacing = DOT_SPACING_HORIZONTAL_PCT * width + dotRadius * 2f;
            return dotHorizontalSpacing + FORECAST_GRAPH_BOTTOM_PCT * width;
        }
        
        private void drawPrecipitationGraphData(Canvas canvas) {
            // Returns early when there is no weather data or the line path is empty.
            if (weatherData == null || mPrecipitationLinePath == null || mPrecipitationLinePath.isEmpty()) {
                return;
            }

            // The fill is left out in ambient mode on low-bit or burn-in screens; the line is
            // always drawn.
            if ((!mBurnInProtection && !mLowBitAmbient) || !mAmbient) {
                canvas.drawPath(mPrecipitationFillPath, precipitationFillPaint);
            }
            canvas.drawPath(mPrecipitationLinePath, precipitationLinePaint);
        }

        /**
         * Six sample times: sunrise, then sunrise plus 59 minutes, then steps of 3 h, 3 h and 2 h,
         * then sunset. Without weather data the range starts at 0 and ends at Long.MAX_VALUE.
         */
        private long[] getMockTimesInMillis() {
            long t0 = weatherData != null ? weatherData.sunrise : 0;
            long t1 = weatherData != null ? weatherData.sunrise + TimeUnit.MINUTES.toMillis(59) : 0;
            long t2 = t1 + TimeUnit.HOURS.toMillis(3);
            long t3 = t2 + TimeUnit.HOURS.toMillis(3);
            long t4 = t3 + TimeUnit.HOURS.toMillis(2);
            long t5 = weatherData != null ? weatherData.sunset : Long.MAX_VALUE;

            return new long[] { t0, t1,  t2, t3, t4, t5 };
        }

        private float[] getMockPrecipAmountPcts() {
            return new float[] { 0.75f, 0.45f, 0.9f, 0.2f, 0.75f, 0.45f, 0.9f, 0.2f };
        }

        /**
         * Does nothing without weatherData, because every point mapping reads sunrise and sunset
         * from it.
         */
        private void buildPrecipitationPaths(long[] timesInMillis, float[] precipAmountPcts) {
            if (weatherData == null) {
                return;
            }

            if (mRound) {
                buildRoundedPrecipitationPaths(timesInMillis, precipAmountPcts);
            } else {
                buildStraightPrecipitationPaths(timesInMillis, precipAmountPcts);
            }
        }

        /**
         * The fill is the line path closed through the baseline: down to precipitation 0 at
         * sunset, back to precipitation 0 at the first forecast time, then closed.
         */
        private void buildStraightPrecipitationPaths(long[] timesInMillis, float[] precipAmountPcts) {
            buildStraightPrecipitationLinePath(timesInMillis, precipAmountPcts);

            mPrecipitationFillPath.reset();
            if (timesInMillis == null || timesInMillis.length == 0) {
                return;
            }
            mPrecipitationFillPath.set(mPrecipitationLinePath);

            // Precipitation 0 maps to the graph's bottom edge.
            calcForecastGraphPoint(weatherData.sunset, 0f, nextForecastPoint);
            mPrecipitationFillPath.lineTo(nextForecastPoint.x, nextForecastPoint.y);

            calcForecastGraphPoint(timesInMillis[0], 0f, nextForecastPoint);
            mPrecipitationFillPath.lineTo(nextForecastPoint.x, nextForecastPoint.y);
            mPrecipitationFillPath.close();
        }

        /**
         * Builds the straight line, bends it onto the arc, then closes the fill along the inner
         * radius. That straight chord from sunset to sunrise cuts across the inner circle, so a
         * circle is subtracted to leave only the band.
         */
        private void buildRoundedPrecipitationPaths(long[] timesInMillis, float[] precipAmountPcts) {
            buildStraightPrecipitationLinePath(timesInMillis, precipAmountPcts);
            mapStraightPrecipitationLineToRoundedPath();

            mPrecipitationFillPath.reset();
            if (timesInMillis == null || timesInMillis.length == 0) {
                return;
            }
            mPrecipitationFillPath.set(mPrecipitationLinePath);

            calcForecastGraphPoint(weatherData.sunset, 0f, nextForecastPoint);
            mPrecipitationFillPath.lineTo(nextForecastPoint.x, nextForecastPoint.y);

            calcForecastGraphPoint(weatherData.sunrise, 0f, nextForecastPoint);
            mPrecipitationFillPath.lineTo(nextForecastPoint.x, nextForecastPoint.y);

            // Returns to the first sample's height at sunrise so the outline meets the start of
            // the line.
            calcForecastGraphPoint(weatherData.sunrise, precipAmountPcts[0], nextForecastPoint);
            mPrecipitationFillPath.lineTo(nextForecastPoint.x, nextForecastPoint.y);

            float graphMargin = FORECAST_GRAPH_BOTTOM_PCT * height;
            Path centerCirclePath = new Path();
            // Example at 320 px: radius 160 - 40 = 120, the same as the band's inner radius (0.375
            // × 320), so the subtraction trims the fill exactly to the inner arc.
            centerCirclePath.addCircle(width / 2f, height / 2f, width / 2f - graphMargin, Path.Direction.CW);
            Timber.d("Removing center circle from path...");
            mPrecipitationFillPath.op(centerCirclePath, Path.Op.DIFFERENCE);
            Timber.d("Removed center circle from path.");
        }

        /**
         * Requires precipAmountPcts to hold at least as many entries as timesInMillis, because
         * index i of each array is read together.
         */
        private void buildStraightPrecipitationLinePath(long[] timesInMillis, float[] precipAmountPcts) {
            mPrecipitationLinePath.reset();
            if (timesInMillis == null || timesInMillis.length == 0) {
                return;
            }

            calcStraightForecastGraphPoint(timesInMillis[0], precipAmountPcts[0], nextForecastPoint);
            mPrecipitationLinePath.moveTo(nextForecastPoint.x, nextForecastPoint.y);

            for (int i = 1; i < timesInMillis.length; i++) {
                // Copies the previous end point before nextForecastPoint is overwritten with the
                // next sample.
                forecastPoint.set(nextForecastPoint);
                calcStraightForecastGraphPoint(timesInMillis[i], precipAmountPcts[i], nextForecastPoint);
                addSmoothLine(mPrecipitationLinePath, forecastPoint, nextForecastPoint);
            }
        }

        /**
         * Samples positions along the straight path by distance, using PathMeasure, and maps each
         * one onto the arc. The samples are joined with short straight segments, and the result
         * replaces the straight line path.
         */
        private void mapStraightPrecipitationLineToRoundedPath() {
            int numSubdivisions = 200;
            float[] xyForPct = new float[2];
            Path newPath = new Path();

            PathMeasure pathMeasure = new PathMeasure(mPrecipitationLinePath, false);
            float pathLen = pathMeasure.getLength();

            pathMeasure.getPosTan(0f, xyForPct, null);
            mapStraightPrecipitationCoordinatesToRounded(xyForPct, mCurrentTimePoint);
            newPath.moveTo(mCurrentTimePoint.x, mCurrentTimePoint.y);
            for (int i = 1; i < numSubdivisions; i++) {
                float pathPct = i / 100f;
                pathMeasure.getPosTan(pathLen * pathPct, xyForPct, null);
                mapStraightPrecipitationCoordinatesToRounded(xyForPct, mCurrentTimePoint);
                newPath.lineTo(mCurrentTimePoint.x, mCurrentTimePoint.y);
            }

            mPrecipitationLinePath.reset();
            mPrecipitationLinePath.set(newPath);
        }

        private void mapStraightPrecipitationCoordinatesToRounded(float[] straightCoordinates, PointF roundedCoordinatesPoint) {
            // Inverts the straight mapping. Horizontal position gives the daylight fraction and
            // then a time; height above the bottom gives the precipitation. Example: an x at the
            // middle of the bounds maps to the time halfway between sunrise and sunset.
            float daylightPct = (straightCoordinates[0] - mGraphBounds.left) / mGraphBounds.width();
            long timeMillis = weatherData.sunrise + (long) ((weatherData.sunset - weatherData.sunrise) * daylightPct);
            float precipPct = Math.abs(straightCoordinates[1] - mGraphBounds.bottom) / mGraphBounds.height();
            calcRoundedForecastGraphPoint(timeMillis, precipPct, roundedCoordinatesPoint);
        }

        private void calcForecastGraphPoint(long timeMillis, float precipAmountPct, PointF output) {
            if (mRound) {
                calcRoundedForecastGraphPoint(timeMillis, precipAmountPct, output);
            } else {
                calcStraightForecastGraphPoint(timeMillis, precipAmountPct, output);
            }
        }

        /**
         * Clamps negative precipitation to 0, then interpolates x across the daylight fraction and
         * y from top (1) to bottom (0). Example at 320 px: daylight 0.5 and precipitation 0.5 give
         * (160, 28).
         */
        private void calcStraightForecastGraphPoint(long timeMillis, float precipAmountPct, PointF output) {
            precipAmountPct = Math.max(precipAmountPct, 0f);
            output.set(mGraphBounds.left + getPercentDaylight(timeMillis) * mGraphBounds.width(),
                    mGraphBounds.top + (1f - precipAmountPct) * mGraphBounds.height());
        }

        private void calcRoundedForecastGraphPoint(long timeMillis, float precipAmountPct, PointF output) {
            float angle = getAngleForTimeMillis(timeMillis);
            float radius = getRadiusForPrecipitationAmountPct(precipAmountPct);
            precipAmountPct = Math.max(precipAmountPct, 0f);
            output.set(getXCoordinateFromAngleAndRadius(angle, radius),
                    getYCoordinateFromAngleAndRadius(angle, radius));
        }

        private float getAngleForTimeMillis(long timeMillis) {
            // Maps daylight 0 to 165° and 1 to 15°. Example: a fraction of 0.5 gives 165 - 0.5 ×
            // 150 = 90°, straight up.
            return 180f - FORECAST_GRAPH_MARGIN_ANGLE - getPercentDaylight(timeMillis) * (180f - FORECAST_GRAPH_MARGIN_ANGLE * 2f);
        }

        private float getRadiusForPrecipitationAmountPct(float precipAmountPct) {
            // Precipitation 0 maps to 0.375 × height and 1 to 0.45 × height; at 320 px that is 120
            // to 144.
            return (0.450f - (1f - precipAmountPct) * FORECAST_GRAPH_HEIGHT_PCT) * height;
        }

        private float getXCoordinateFromAngleAndRadius(float angle, float radius) {
            return (float) Math.cos(Utils.degreesToRadians(angle)) * radius + width * 0.5f;
        }

        private float getYCoordinateFromAngleAndRadius(float angle, float radius) {
            // The sine is negated because screen y grows downward. Example: 90° at radius 144 on a
            // 320 px screen gives y = 16, above the center.
            return (float) Math.sin(Utils.degreesToRadians(angle)) * radius * -1f + height * 0.5f;
        }

        private float getPercentDaylight(long timeMillis) {
            // Clamps the time into the sunrise–sunset range and returns its fraction from 0 to 1,
            // or 0 when there is no data.
            return weatherData != null
                    ? (float) (clamp(timeMillis, weatherData.sunrise, weatherData.sunset) - weatherData.sunrise) / (weatherData.sunset - weatherData.sunrise)
                    : 0f;
        }

        /**
         * Both control points sit at the horizontal midpoint: the first at the source height, the
         * second at nextForecastPoint's height. When called from
         * buildStraightPrecipitationLinePath, nextForecastPoint is destPoint, so each segment
         * leaves and arrives level.
         */
        private void addSmoothLine(Path path, PointF srcPoint, PointF destPoint) {
            path.cubicTo(midpointX(srcPoint, destPoint), srcPoint.y,
                    midpointX(srcPoint, destPoint), nextForecastPoint.y,
                    destPoint.x, destPoint.y);
        }

        private float midpointX(PointF from, PointF to) {
            return from.x + (to.x - from.x) / 2f;
        }

        private long clamp(long value, long min, long max) {
            // Math.min then Math.max keeps the value within [min, max].
            return Math.max(min, Math.min(max, value));
        }

    	private void drawSunlightInfo(Canvas canvas) {
    		// Draws the sunrise icon and label at the left margin and the sunset icon and label
    		// mirrored at the right.
    		float margin = SUNLIGHT_INFO_MARGIN_HORIZONTAL_PCT * width;

            float topMargin = (mRound ? SUNLIGHT_ICON_MARGIN_TOP_ROUND_PCT : SUNLIGHT_INFO_MARGIN_HORIZONTAL_PCT) * height;
    		canvas.drawBitmap(mAmbient ? sunriseIconAmbient : sunriseIcon, margin, topMargin, iconPaint);
    		canvas.drawBitmap(mAmbient ? sunsetIconAmbient : sunsetIcon, 
    				width - margin - width * SUNLIGHT_ICON_SIZE_PCT, 
    				topMargin,
    				iconPaint);

            String sunriseText = weatherData != null ? Utils.toTimeText(weatherData.sunrise, is24HourMode) : NO_DATA_TIME;
            String sunsetText = weatherData != null ? Utils.toTimeText(weatherData.sunset, is24HourMode) : NO_DATA_TIME;
            // labelPaint is shared with the weather row, so its size is changed here for round
            // screens and restored at the end.
            labelPaint.setTextSize((mRound ? SUNLIGHT_LABEL_TEXT_HEIGHT_ROUND_PCT : LABEL_TEXT_HEIGHT_PCT) * width);
            // The sunrise text's measured height positions the baseline shared by both labels.
            labelPaint.getTextBounds(sunriseText, 0, sunriseText.length(), mTextBounds);

            // The label baseline sits below the icon top by the icon size and the label margin,
            // 0.1125 * height, plus the measured text height.
            topMargin = ((SUNLIGHT_ICON_SIZE_PCT + SUNLIGHT_LABEL_MARGIN_TOP_PCT) * height) + topMargin + mTextBounds.height();
    		labelPaint.setTextAlign(Paint.Align.LEFT);
    		canvas.drawText(sunriseText, margin, topMargin, labelPaint);

    		// Right alignment anchors the sunset text's right edge at the right margin.
    		labelPaint.setTextAlign(Paint.Align.RIGHT);
    		canvas.drawText(sunsetText, width - margin, topMargin, labelPaint);

    		labelPaint.setTextAlign(Paint.Align.LEFT);
            labelPaint.setTextSize(LABEL_TEXT_HEIGHT_PCT * width);
		}

        private void drawTimeAndWeather(Canvas canvas) {
            // Measures the fixed reference strings so the block height does not change with the
            // digits shown.
            timeTextPaint.getTextBounds(DEFAULT_TIME_TEXT, 0, DEFAULT_TIME_TEXT.length(), mTextBounds);
            float timeTextHeight = mTextBounds.height();

            labelPaint.getTextBounds(DEFAULT_TEMPERATURE_TEXT, 0, DEFAULT_TEMPERATURE_TEXT.length(), mTextBounds);
            float weatherTextHeight = mTextBounds.height();

            float heightInMarginArea = getAvailableHeight();
            // The weather row is as tall as its icon or its text, whichever is larger.
            float weatherInfoHeight = Math.max(height * WEATHER_ICON_SIZE_PCT, weatherTextHeight);
            float totalVisibleInfoHeight = height * LABEL_TEXT_HEIGHT_PCT + timeTextHeight + weatherInfoHeight;
            // Centers a block made of the label height, time height and weather row within the
            // area below the graph. weatherInfoBottom is that block's bottom edge.
            float weatherInfoBottom = height * FORECAST_GRAPH_BOTTOM_PCT + heightInMarginArea / 2 + totalVisibleInfoHeight / 2;

            // The time baseline sits 15% of the height above the weather row's bottom.
            float timeTextBottom = weatherInfoBottom - height * 0.15f;
            drawTimeText(canvas, timeTextBottom);
            drawWeatherInfo(canvas, weatherInfoBottom, weatherTextHeight);
        }

        private void drawTimeText(Canvas canvas, float timeTextBottom) {
            long now = time.toMillis(false);
        	// The hour comes from SimpleDateFormat in the zone updateHourFormatTimeZone set, and
        	// the minute from Time; the 12-hour "hh" pattern keeps a leading zero.
        	String hourText = (is24HourMode ? sdfHour24 : sdfHour12).format(now);
        	String minuteText = Utils.formatTwoDigitNum(time.minute);
        	// The colon shows during the first half of each second, and always when animations are
        	// off.
        	boolean shouldDrawColon = System.currentTimeMillis() % 1000 < NORMAL_UPDATE_RATE_MS || !mUseAnimations;

        	float hourTextWidth = timeTextPaint.measureText(hourText);
        	float colonWidth = timeTextPaint.measureText(COLON_STRING);
        	
        	// The colon is centered on the screen, with the hour right-aligned before it and the
        	// minutes starting after it, so nothing shifts while it blinks.
        	canvas.drawText(hourText, width / 2f - colonWidth / 2f - hourTextWidth, timeTextBottom, timeTextPaint);
        	canvas.drawText(minuteText,  width / 2f + colonWidth / 2f, timeTextBottom, timeTextPaint);
        	if (shouldDrawColon || mAmbient) {
        		canvas.drawText(COLON_STRING, width / 2f - colonWidth / 2f, timeTextBottom, timeTextPaint);
        	}
        }

        private void drawWeatherInfo(Canvas canvas, float weatherInfoBottom, float weatherTextHeight) {
            String temperatureText = weatherData != null ? weatherData.getTemperatureText(units) : NO_DATA_MEASUREMENT;
            String windSpeedText = weatherData != null ? weatherData.getWindSpeedText(units) : NO_DATA_MEASUREMENT;

            float temperatureTextWidth = labelPaint.measureText(temperatureText);
            float windSpeedTextWidth = labelPaint.measureText(windSpeedText);
            // The row width is both texts plus a fixed 0.2625 of the width for the icon, the
            // arrows and the gaps, and the row is centered on it.
            float weatherInfoWidth = temperatureTextWidth
                    + windSpeedTextWidth
                    + 0.26250002f * width;
            float weatherInfoLeft = width / 2f - weatherInfoWidth / 2f;

            // The text baseline sits one icon height above the row bottom, plus the text height.
            float weatherTextBottom = weatherInfoBottom - height * WEATHER_ICON_SIZE_PCT + weatherTextHeight;

            // The weather icon is drawn only when the bitmap for the current mode has been loaded.
            if (mAmbient && weatherIconAmbient != null || !mAmbient && weatherIcon != null) {
                canvas.drawBitmap(mAmbient ? weatherIconAmbient : weatherIcon,
                        weatherInfoLeft, weatherInfoBottom - weatherIcon.getHeight(),
                        iconPaint);
            }
            weatherInfoLeft += WEATHER_ICON_SIZE_PCT * width + WEATHER_ICON_MARGIN_LEFT_PCT * width;
            canvas.drawText(temperatureText, weatherInfoLeft, weatherTextBottom, labelPaint);

            // Temperature direction arrow:
            weatherInfoLeft += ARROW_MARGIN_LEFT_PCT * width + temperatureTextWidth;
            // The arrow is turned 180° only when the temperature is known to be falling; it points
            // up when rising or when there is no data.
            float degrees = weatherData != null && !weatherData.isTemperatureRising() ? 180f : 0f;
            setMatrixForRotate180ThenTranslate(degrees, weatherInfoLeft, weatherInfoBottom - arrowIcon.getHeight() - ARROW_MARGIN_VERTICAL_PCT * height);
            canvas.drawBitmap(mAmbient ? arrowIconAmbient : arrowIcon, mTempMatrix, iconPaint);

            weatherInfoLeft += arrowIcon.getWidth() + WIND_MARGIN_LEFT_PCT * width;
            canvas.drawText(windSpeedText, weatherInfoLeft, weatherTextBottom, labelPaint);

            // Wind direction arrow:
            weatherInfoLeft += ARROW_MARGIN_LEFT_PCT * width + windSpeedTextWidth;
            // Defaults to 180° without data, then adds 180° modulo 360. Example: 90 becomes 270,
            // and the default becomes 0.
            float windAngle = (weatherData != null ? weatherData.windDirectionAngle : 180f);
            windAngle = (windAngle + 180f) % 360;
            float top = weatherInfoBottom - arrowIcon.getHeight() / 2 - ARROW_MARGIN_VERTICAL_PCT * height;
            setMatrixForRotationThenTranslate(windAngle, weatherInfoLeft, top);
            canvas.drawBitmap(mAmbient ? arrowIconAmbient : arrowIcon, mTempMatrix, iconPaint);
        }

        /**
         * A scratch matrix shared by the graph diamond and both arrows; each user resets it before
         * building its transform.
         */
        Matrix mTempMatrix;
        /**
         * Rotates the arrow about its own center, then moves its top-left corner to the given
         * point.
         */
        private void setMatrixForRotate180ThenTranslate(float degrees, float translateX, float translateY) {
            mTempMatrix.reset();
            mTempMatrix.postTranslate(-arrowIcon.getWidth()/2, -arrowIcon.getHeight()/2);
            mTempMatrix.postRotate(degrees);
            mTempMatrix.postTranslate(arrowIcon.getWidth()/2, arrowIcon.getHeight()/2);
            mTempMatrix.postTranslate(translateX, translateY);
        }

        /**
         * After rotating about the center, r is taken as the arrow's diagonal and theta as the
         * diagonal's angle minus the rotation. Their absolute cosine and sine projections, dx and
         * dy, offset the rotated bitmap. The final translate subtracts dy again so centerY anchors
         * its vertical placement.
         */
        private void setMatrixForRotationThenTranslate(float degrees, float translateX, float centerY) {
            mTempMatrix.reset();
            mTempMatrix.postTranslate(-arrowIcon.getWidth()/2, -arrowIcon.getHeight()/2);
            mTempMatrix.postRotate(degrees);
            float r = (float) Math.sqrt(arrowIcon.getWidth() * arrowIcon.getWidth() + arrowIcon.getHeight() * arrowIcon.getHeight());
            float theta = Utils.radiansToDegrees((float) Math.atan(arrowIcon.getHeight() / arrowIcon.getWidth()));
            theta = theta - degrees;
            float dx = Math.abs((float) Math.cos(Utils.degreesToRadians(theta)) * r);
            float dy = Math.abs((float) Math.sin(Utils.degreesToRadians(theta)) * r);
            mTempMatrix.postTranslate(dx, dy);
            mTempMatrix.postTranslate(translateX, centerY - dy);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // On becoming visible, the face connects and registers listeners, then re-reads the
            // zone and the 24-hour setting, because changes were not observed while it was
            // invisible.
            if (visible) {
                Timber.d("became visible");

                mGoogleApiClient.connect();
                registerTimeZoneReceiver();
                registerTimeFormatObserver();

                time.clear(TimeZone.getDefault().getID());
                time.setToNow();
                updateHourFormatTimeZone();

                is24HourMode = android.text.format.DateFormat.is24HourFormat(SpecializedWatchFaceService.this);
            } else {
                Timber.d("became invisible");

                unregisterTimeZoneReceiver();
                unregisterTimeFormatObserver();

                // The listener is removed only on a connected client, then the client is
                // disconnected; onConnected adds the listener again on the next connect.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }

            updateTimer();
        }

        /** The hour formatters show the hour in the zone that time is in. */
        private void updateHourFormatTimeZone() {
            // Time.timezone holds a zone ID string, which is turned into the TimeZone the
            // formatters need.
            TimeZone zone = TimeZone.getTimeZone(time.timezone);
            sdfHour12.setTimeZone(zone);
            sdfHour24.setTimeZone(zone);
        }

        private void registerTimeZoneReceiver() {
            // The flag keeps the receiver from being registered twice. It also keeps
            // unregisterReceiver from being called for a receiver that was never registered, which
            // throws.
            if (!mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                SpecializedWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            }
        }

        private void unregisterTimeZoneReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = false;
                SpecializedWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            }
        }

        private void registerTimeFormatObserver() {
            if (!mRegisteredFormatChangeObserver) {
                mRegisteredFormatChangeObserver = true;
                ContentResolver resolver = SpecializedWatchFaceService.this.getContentResolver();
                // The true argument includes descendant URIs, so a change to any system setting
                // notifies the observer.
                resolver.registerContentObserver(
                        Settings.System.CONTENT_URI, true, mFormatChangeObserver);
            }
        }

        private void unregisterTimeFormatObserver() {
            if (mRegisteredFormatChangeObserver) {
                mRegisteredFormatChangeObserver = false;
                ContentResolver resolver = SpecializedWatchFaceService.this.getContentResolver();
                resolver.unregisterContentObserver(mFormatChangeObserver);
            }
        }

        @Override // GoogleApiClient.ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            Timber.d("onConnected: " + connectionHint);
            Wearable.DataApi.addListener(mGoogleApiClient, this);

            updateWeatherDataAndUiOnStartup();
            updateConfigDataItemAndUiOnStartup();
        }

        @Override // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            Timber.d("onConnectionSuspended: " + cause);
        }

        @Override // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(ConnectionResult result) {
            Timber.d("onConnectionFailed: " + result);
        }

        private void updateWeatherDataAndUiOnStartup() {
            SpecializedDataMapUtils.fetchWeatherData(mGoogleApiClient, new SpecializedDataMapUtils.FetchWeatherDataCallback() {
                @Override
                public void onWeatherDataFetched(final WeatherData weatherData) {
                    updateUiForWeatherData(weatherData);
                }
            });
        }

        private void updateUiForWeatherData(WeatherData weatherData) {
            // Null data is ignored. New data is applied the first time, when its timestamp
            // differs, or when a path is still empty, so an earlier failed build is retried.
            if (weatherData != null && (this.weatherData == null || this.weatherData.weatherTimestamp != weatherData.weatherTimestamp ||
                    mPrecipitationLinePath.isEmpty() || mPrecipitationFillPath.isEmpty())) {
                this.weatherData = weatherData;
                buildPrecipitationPaths(weatherData.getForecastTimesMillis(), weatherData.getForecastPrecipitationPercentages());
                loadWeatherIcon();
                invalidate();
            }
        }

        private void updateConfigDataItemAndUiOnStartup() {
            SpecializedDataMapUtils.fetchConfigDataMap(mGoogleApiClient,
                    new SpecializedDataMapUtils.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            // Missing keys are filled with defaults and written back, so the
                            // stored config becomes complete; the map is then applied either way.
                            boolean addedKey = setDefaultValuesForMissingConfigKeys(startupConfig);
                            if (addedKey) {
                                SpecializedDataMapUtils.putConfigDataItem(mGoogleApiClient, startupConfig);
                            }
                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            for (DataEvent dataEvent : dataEvents) {
                if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                    continue;
                }

                final DataItem dataItem = dataEvent.getDataItem();
                if (dataItem.getUri().getPath().equals("/weather/data")) {
                    WeatherData weatherData = SpecializedDataMapUtils.retrieveWeatherDataFromDataItem(dataItem);
                    Timber.d("Weather DataItem updated:" + weatherData);
                    updateUiForWeatherData(weatherData);
                } else if (dataItem.getUri().getPath().equals("/config")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    Timber.d("Config DataItem updated:" + config);
                    updateUiForConfigDataMap(config);
                }
            }
        }

        private void updateUiForConfigDataMap(DataMap config) {
            boolean uiUpdated = false;
            // Each known key updates its own state; uiUpdated collects whether anything visible
            // changed, so invalidate runs at most once.
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                switch (configKey) {
                    case "BACKGROUND_COLOR":
                        int bgColor = config.getInt(configKey);
                        Timber.d("Found watch face config key: " + configKey + " -> " + Integer.toHexString(bgColor));
                        int logoColor = Utils.logoColorForBackgroundColor(getApplicationContext(), bgColor);
                        boolean isNewLogoColor = this.logoColor != logoColor;
                        // A redraw is requested only when the background or logo color changed,
                        // though the precipitation paints are recreated on every BACKGROUND_COLOR
                        // key.
                        uiUpdated |= this.bgColor != bgColor || isNewLogoColor;
                        setBackgroundColor(bgColor);
                        setLogoColor(logoColor);
                        setPrecipitationPaintColors(bgColor);
                        // Recreating the paints picks up the colors just chosen and the anti-alias
                        // setting for the current low-bit and ambient state.
                        precipitationLinePaint = createPrecipitationLinePaint();
                        precipitationFillPaint = createPrecipitationFillPaint();
                        if (isNewLogoColor) {
                            // The tinted logo bitmap is regenerated only when the derived logo
                            // color changes.
                            logoBitmap = createLogoBitmap();
                        }
                        break;
                    case "UNITS":
                        String unitsType = config.getString(configKey);
                        Constants.Units units;
                        // Any value other than IMPERIAL, compared without case, becomes METRIC; a
                        // null string does too, since equalsIgnoreCase(null) is false.
                        if (Constants.Units.IMPERIAL.name().equalsIgnoreCase(unitsType)) {
                            units = Constants.Units.IMPERIAL;
                        } else {
                            units = Constants.Units.METRIC;
                        }
                        Timber.d("Found watch face config key: " + configKey + " -> " + units.name());
                        uiUpdated |= !this.units.equals(units);
                        setUnits(units);
                        break;
                    case "USE_ANIMATIONS":
                        boolean useAnimations = config.getBoolean(configKey);
                        // Animations are forced off on the device named by SONY_SMARTWATCH_3,
                        // whatever the config says.
                        if (Build.DEVICE.equals(SONY_SMARTWATCH_3)) {
                            useAnimations = false;
                        }
                        uiUpdated |= mUseAnimations != useAnimations;
                        Timber.d("Found watch face config key: " + configKey + " -> " + useAnimations);
                        mUseAnimations = useAnimations;
                        // Restarts the tick chain so the new update rate takes effect at once.
                        updateTimer();
                        break;
                    default:
                        Timber.w("Ignoring unknown config key: " + configKey);
                        break;
                }
            }
            if (uiUpdated) {
                invalidate();
            }
        }

        /**
         * Returns true if at least one of the three keys had to be added.
         */
        private boolean setDefaultValuesForMissingConfigKeys(DataMap config) {
            boolean addedKey = false;
            int defaultBgColor = Utils.backgroundColorForName(getApplicationContext(), getString(Constants.DEFAULT_BACKGROUND_COLOR_NAME));
            addedKey |= addKeyIfMissing(config, "BACKGROUND_COLOR", defaultBgColor);

            // DEFAULT_UNITS is compared as a string resource ID to pick the enum name stored in
            // the config.
            boolean isDefaultUnitsImperial = Constants.DEFAULT_UNITS == R.string.units_imperial;
            String defaultUnits = isDefaultUnitsImperial ? Constants.Units.IMPERIAL.name() : Constants.Units.METRIC.name();
            addedKey |= addKeyIfMissing(config, "UNITS", defaultUnits);

            boolean defaultUseAnimations = true;
            addedKey |= addKeyIfMissing(config, "USE_ANIMATIONS", defaultUseAnimations);

            return addedKey;
        }

        /**
         * The three overloads differ only in the DataMap put method; an existing value is never
         * overwritten.
         */
        private boolean addKeyIfMissing(DataMap config, String key, int value) {
            boolean addedKey = false;
            if (!config.containsKey(key)) {
                config.putInt(key, value);
                addedKey = true;
            }
            return addedKey;
        }

        private boolean addKeyIfMissing(DataMap config, String key, String value) {
            boolean addedKey = false;
            if (!config.containsKey(key)) {
                config.putString(key, value);
                addedKey = true;
            }
            return addedKey;
        }

        private boolean addKeyIfMissing(DataMap config, String key, boolean value) {
            boolean addedKey = false;
            if (!config.containsKey(key)) {
                config.putBoolean(key, value);
                addedKey = true;
            }
            return addedKey;
        }

        public void setBackgroundColor(int bgColor) {
            this.bgColor = bgColor;
        }

        public void setLogoColor(int logoColor) {
            this.logoColor = logoColor;
        }

        public void setPrecipitationPaintColors(int bgColor) {
            Resources res = SpecializedWatchFaceService.this.getResources();
            // The line and fill colors depend on whether the background matches the bg_black
            // resource.
            boolean isBlackBg = bgColor == res.getColor(R.color.bg_black);
            if (mAmbient) {
                precipLineColor = res.getColor(R.color.white);
                precipFillColor = res.getColor(R.color.white_half);
            } else {
                // On a black background the specialized_red pair is used; any other background
                // uses the black_precip colors.
                precipLineColor = res.getColor(isBlackBg ? R.color.specialized_red : R.color.black_precip_line);
                precipFillColor = res.getColor(isBlackBg ? R.color.specialized_red_half : R.color.black_precip_fill);
            }

            // The colors are set on the existing paints, so callers must create the paints before
            // calling this.
            precipitationLinePaint.setColor(precipLineColor);
            precipitationFillPaint.setColor(precipFillColor);
        }

        public void setForecastDotPaintColor() {
            // Dots are white in ambient mode on round, low-bit or burn-in screens. Otherwise they
            // are half white on a black background or in ambient mode, and half black on any other
            // background.
            if ((mRound || mLowBitAmbient || mBurnInProtection) && mAmbient) {
                forecastDotPaint.setColor(SpecializedWatchFaceService.this.getResources().getColor(R.color.white));
            } else if (bgColor == SpecializedWatchFaceService.this.getResources().getColor(R.color.bg_black) || mAmbient) {
                forecastDotPaint.setColor(SpecializedWatchFaceService.this.getResources().getColor(R.color.white_half));
            } else {
                forecastDotPaint.setColor(SpecializedWatchFaceService.this.getResources().getColor(R.color.black_half));
            }
        }

        public void setUnits(Constants.Units units) {
        	this.units = units;
        }
    }
}
