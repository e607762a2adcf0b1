/*
 * Stand-in for the Wear support library's CanvasWatchFaceService. The watch's system is not rebuilt:
 * whoever hosts the service (a test, or StartApp) creates the engine with onCreateEngine and gives
 * it the calls the system gives (onCreate, window insets, properties, visibility, ambient mode,
 * peek card, time tick). The engine keeps its visible and ambient state, and invalidate() draws a
 * frame of the screen's size through onDraw on the main thread; getFrame() returns the last one.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends Service {
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, while the library's service, a WallpaperService, binds the system to
        // its engine.
        return null;
    }

    public class Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                drawPending = false;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                if (frame == null) {
                    frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
                }
                onDraw(new Canvas(frame), new Rect(0, 0, frame.getWidth(), frame.getHeight()));
            }
        };
        private boolean drawPending;
        private boolean visible;
        private boolean ambient;
        private Bitmap frame;

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
            handler.removeCallbacks(drawFrame);
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public void onPeekCardPositionUpdate(Rect bounds) {
        }

        public void onTimeTick() {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        public void invalidate() {
            if (!drawPending) {
                drawPending = true;
                handler.post(drawFrame);
            }
        }

        public Bitmap getFrame() {
            return frame;
        }
    }
}
