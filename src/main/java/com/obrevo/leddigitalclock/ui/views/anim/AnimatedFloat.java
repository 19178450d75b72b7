/*
 * Moves a float toward its target on each call by the remaining gap times the square root of the
 * elapsed fraction, at least 0.1. For example, value 0, target 10, 25 of 100 ms elapsed: progress
 * 0.5, step 5, returns 5.
 */
package com.obrevo.leddigitalclock.ui.views.anim;

public class AnimatedFloat extends AnimatedValue<Float> {

    public AnimatedFloat(float v) {
        super(v);
    }

    @Override
    public Float nextVal(long startTime, long duration) {
        float diff = getTarget() - val();
        float progress = (float) Math.sqrt((double) (System.currentTimeMillis() - startTime) / duration);

        float step = diff * progress;

        // Within 0.1 of the target, or once the duration has passed, the value snaps to the
        // target.
        if (Math.abs(getTarget() - val()) > 0.1f && System.currentTimeMillis() - startTime < duration) {
            return val() + (getTarget() < val() ? Math.min(step, -0.1f) : Math.max(step, 0.1f));
        }

        return getTarget();
    }
}
