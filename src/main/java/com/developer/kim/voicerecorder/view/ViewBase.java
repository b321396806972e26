package com.developer.kim.voicerecorder.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The base of the row animations: each frame goes to calc, and end sets the final state once the
 * animation is over or stopped.
 */
public abstract class ViewBase extends Animation {

    /**
     * Creates the animation only when it is needed.
     */
    public interface LateCreator {
        ViewButtom create();
    }

    public abstract void init_function(boolean isAnimator);

    public abstract void calc(float interpolatedTime, Transformation t);

    /**
     * Puts the animated view back as it was before the animation.
     */
    public abstract void restore();

    public abstract void end();

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        calc(interpolatedTime, t);
    }

    /**
     * Stops an animation still running on the row, then animates it to isExpand, or puts it there
     * at once when showAnimator is false.
     */
    public static void apply_function(LateCreator creator, View row, boolean isExpand, boolean showAnimator) {
        Animation running = row.getAnimation();
        if (running != null) {
            running.cancel();
            row.clearAnimation();
        }
        final ViewButtom animation = creator.create();
        animation.init_function(showAnimator);
        if (!showAnimator) {
            animation.end();
            return;
        }
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                animation.end();
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        row.startAnimation(animation);
    }
}
