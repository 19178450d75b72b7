/*
 * Integer form of the same easing: the step is truncated toward zero but kept at least 1. For
 * example, value 0, target 3, 1 of 100 ms elapsed: step int(0.3) = 0, raised to 1.
 */
package com.obrevo.leddigitalclock.ui.views.anim;

public class AnimatedInteger extends AnimatedValue<Integer> {

    public AnimatedInteger(int v) {
        super(v);
    }


    @Override
    public Integer nextVal(long startTime, long duration) {
        double diff = getTarget() - val();
        double progress = Math.sqrt((double)(System.currentTimeMillis() - startTime) / duration);
        int step = (int) (diff * progress);

        // A gap of exactly 1, or an elapsed duration, snaps straight to the target.
        if (Math.abs(getTarget() - val()) > 1 && System.currentTimeMillis() - startTime < duration) {
            return val() + (getTarget() < val() ? Math.min(step, -1) : Math.max(step, 1));
        }
        return getTarget();
    }
}
