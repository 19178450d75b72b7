/*
 * Draws an LED-style clock through a DigitalClock renderer that is created lazily on first draw
 * and redrawn continuously. When the view is detached or hidden, the renderer is released and
 * dropped, and the next draw rebuilds it. If App.isTalkingTime is set, a double tap speaks the
 * full current time.
 */
package com.obrevo.leddigitalclock.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrevo.App;
import com.obrevo.leddigitalclock.DigitalClock;

import java.util.Calendar;

class DigitalClockView extends View {
    private DigitalClock renderer;

    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (renderer != null) renderer.release();
        renderer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer == null) renderer = new DigitalClock(getContext());
        renderer.draw(canvas);
        // Together with invalidate() this keeps requesting frames, so the clock redraws
        // continuously rather than once.
        postInvalidateDelayed(10);
        invalidate();
    }

    /**
     * Time of the previous press; it starts at 0, so a first press never counts as a double tap.
     */
    long lastTapTime;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here declines the gesture, so the view receives none of its later
        // events.
        if (!App.isTalkingTime) return false;
        long now = Calendar.getInstance().getTimeInMillis();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Two presses within 300 ms count as a double tap
            if (now - lastTapTime < 300) {
                App.getInstance().speech(DigitalClock.getCurrentFullTime(), 1f);
            }
            lastTapTime = now;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
            if (renderer != null) renderer.release();
            renderer = null;
        }
    }
}
