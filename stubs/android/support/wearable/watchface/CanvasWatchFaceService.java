// Stand-in for the wearable support library's CanvasWatchFaceService (outside SDK, not available here): a WallpaperService whose Engine ticks each minute (ACTION_TIME_TICK), keeps the style and ambient flag it is given, and on invalidate() calls onDraw on the main thread with a Canvas over an offscreen frame the size of the surface (320x320 before it has one).
package android.support.wearable.watchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final BroadcastReceiver timeTick = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTimeTick();
            }
        };
        private final Runnable draw = new Runnable() {
            public void run() {
                drawPending = false;
                Rect bounds = new Rect(getSurfaceHolder().getSurfaceFrame());
                if (bounds.isEmpty()) {
                    bounds.set(0, 0, 320, 320);
                }
                frame = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                onDraw(new Canvas(frame), bounds);
            }
        };
        private boolean drawPending;
        private boolean ambient;
        private WatchFaceStyle style;
        private Bitmap frame;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            registerReceiver(timeTick, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

        @Override
        public void onDestroy() {
            unregisterReceiver(timeTick);
            handler.removeCallbacks(draw);
            super.onDestroy();
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
        }

        public WatchFaceStyle getWatchFaceStyle() {
            return style;
        }

        public void invalidate() {
            if (!drawPending) {
                drawPending = true;
                handler.post(draw);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** The frame last drawn by onDraw, or null before the first draw. */
        public Bitmap getLastFrame() {
            return frame;
        }
    }
}
