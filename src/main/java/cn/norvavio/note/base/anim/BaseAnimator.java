/*
 * Wraps a single ValueAnimator. Subclasses call animate with a start and an end value, each frame
 * goes through onValue, and the listener receives the value cut to an int. Only one animation runs
 * at a time.
 */
package cn.norvavio.note.base.anim;

import android.animation.ValueAnimator;

/**
 * Runs a ValueAnimator on the main thread and reports each frame's value as a whole number.
 */
public abstract class BaseAnimator {

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    protected long duration = 300;
    protected OnProgressListener listener;
    protected ValueAnimator animator;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setListener(OnProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Animates from one value to another, replacing a running animation.
     */
    protected void animate(float from, float to) {
        // Cancels the previous animator first, so two animations never feed the listener at once.
        stop();
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onValue((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    protected void onValue(float value) {
        if (listener != null) {
            // The cast drops the fraction, so 42.9 is reported as 42.
            listener.onProgress((int) value);
        }
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
