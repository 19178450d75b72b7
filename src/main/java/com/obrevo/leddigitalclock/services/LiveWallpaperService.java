/*
 * Runs a live wallpaper that repeatedly draws one shared DigitalClock onto the wallpaper surface
 * and speaks the current time on a double tap. The service builds the clock in onCreate and
 * releases it in onDestroy, and every engine it creates draws that same instance. An engine keeps
 * a redraw loop going on its Handler, reposting drawFrame about every 10 ms while visible, and
 * stops it when hidden, destroyed or when its surface goes away.
 */
package com.obrevo.leddigitalclock.services;

import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.calbera.utils.Logger;
import com.obrevo.App;
import com.obrevo.leddigitalclock.DigitalClock;

import java.util.Calendar;

public class LiveWallpaperService extends WallpaperService {

    private DigitalClock digitalClock;

    @Override
    public void onCreate() {

        super.onCreate();
        digitalClock = new DigitalClock(getApplicationContext());
    }

    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        digitalClock.release();
    }


    class LiveWallpaperEngine extends Engine {

        /**
         * One Runnable instance is kept so that removeCallbacks can find and cancel exactly the
         * posts made with it.
         */
        private final Runnable mDrawLiveWallpaper = this::drawFrame;

        /**
         * The no-argument Handler binds to the Looper of the thread that constructs the engine, so
         * frames are drawn on that thread.
         */
        private final Handler mHandler = new Handler();

        private boolean mVisible;


        LiveWallpaperEngine() {
            super();
            setTouchEventsEnabled(true);
        }

        /**
         * lockCanvas can return null when the surface is not ready, in which case nothing is drawn
         * but the loop is still rescheduled; unlocking in finally posts the canvas even if draw
         * throws.
         */
        void drawFrame() {

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null && digitalClock != null) {
                    digitalClock.draw(c);
                }
            } finally {
                if (c != null) {
                    try {
                        holder.unlockCanvasAndPost(c);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }
            // Clearing pending posts first keeps calls from onOffsetsChanged or onSurfaceChanged
            // from starting a second parallel loop.
            mHandler.removeCallbacks(mDrawLiveWallpaper);
            if (mVisible) {
                mHandler.postDelayed(mDrawLiveWallpaper, 10);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawLiveWallpaper);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            drawFrame();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawLiveWallpaper);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible)
                drawFrame();
            else
                mHandler.removeCallbacks(mDrawLiveWallpaper);
        }

        /**
         * Time of the last ACTION_DOWN in milliseconds; starts at 0, so the first tap never counts
         * as a double tap.
         */
        long lastTouch;
        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            // Taps are ignored entirely unless the app-wide talking flag is set.
            if (!App.isTalkingTime)
                return;

            long currentTouch = Calendar.getInstance().getTimeInMillis();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Two downs under 300 ms apart count as a double tap, e.g. downs at 1000 and 1250
                // ms give 250 and speak; lastTouch moves on every down, so a quick third tap
                // speaks again.
                if(currentTouch - lastTouch < 300) {
                    App.getInstance().speech(DigitalClock.getCurrentFullTime(), 1f);
                }
                lastTouch = currentTouch;
            }
        }
    }
}
