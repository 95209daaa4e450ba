package se.synenia.media.reader.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * A number animated from one value to another on the main thread; each step is handed to
 * onValueUpdated, and the end actions run once the last value is set.
 */
public abstract class AnimatedValue {
    private float from = 0;
    private float to = 0;
    private long durationMs = 0;
    private final List<Runnable> endActions = new ArrayList<>();

    public abstract void onValueUpdated(float value);

    public AnimatedValue from(float value) {
        from = value;
        return this;
    }

    public AnimatedValue to(float value, double seconds) {
        to = value;
        durationMs = Math.round(seconds * 1000);
        return this;
    }

    public AnimatedValue addEndAction(Runnable action) {
        endActions.add(action);
        return this;
    }

    public void animate() {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(durationMs);
        animator.addUpdateListener(a -> onValueUpdated((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onValueUpdated(to);
                endActions.forEach(Runnable::run);
            }
        });
        animator.start();
    }
}
