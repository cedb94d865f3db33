/*
 * Remembers the last value it showed, so each new target animates from there, even when a running
 * animation is cut short.
 */
package cn.norvavio.note.base.anim;

/**
 * Moves a progress value smoothly from where it is to each new target (0 to 100).
 */
public class ProgressAnimator extends BaseAnimator {
    private float current;

    public void setProgress(float progress) {
        animate(current, progress);
    }

    @Override
    protected void onValue(float value) {
        current = value;
        super.onValue(value);
    }
}
