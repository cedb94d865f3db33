/*
 * Runs short fade and slide animations on views. Each call first cancels whatever animation the
 * view is running, so the newest request wins and starts from the view's current alpha or
 * translation. Showing makes the view VISIBLE before it animates. Hiding leaves it GONE: the fade
 * hides at once, while the slide hides only after it has moved out. animateTab and animateHeight
 * are thin entry points into slideVertically.
 */
package cn.norvavio.note.common;

import android.view.View;

/**
 * Short show/hide animations of the home screen's buttons and panels. The visibility a caller asks
 * for is set at once when showing and at the end when hiding, so a hidden view ends up GONE.
 */
public class AnimationUtil {
    private static final long DURATION = 200;

    /**
     * Fades the view in, or hides it.
     */
    public static void animateVisibility(View view, boolean visible) {
        // Without the cancel, an earlier fade would keep running and fight the new one for the
        // same alpha.
        view.animate().cancel();
        if (visible) {
            // A view that is already visible keeps its current alpha, so showing it during a
            // fade-in continues from there instead of flashing back to 0.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(DURATION);
        } else {
            view.setAlpha(1f);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the view between its place (translation 0) and the given offset: in when show is
     * true, out to the offset otherwise.
     */
    public static void slideVertically(final View view, int offset, boolean show) {
        // A cancelled slide-out does not run its end action, so showing the view right after a
        // hide is not undone by a late GONE.
        view.animate().cancel();
        if (show) {
            // The offset is applied only to a hidden view, so a visible view, even one halfway
            // out, slides back from where it is.
            if (view.getVisibility() != View.VISIBLE) {
                view.setTranslationY(offset);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().translationY(0).setDuration(DURATION);
        } else {
            // The view stays VISIBLE while it slides out and becomes GONE only when the slide ends
            // normally.
            view.animate().translationY(offset).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The toolbar of a tab rises from below by one tab height, and sinks back.
     */
    public static void animateTab(View view, int tabHeight, boolean show) {
        slideVertically(view, tabHeight, show);
    }

    /**
     * A bottom panel of the given height rises into view, or sinks out of it.
     */
    public static void animateHeight(View view, float height, boolean show) {
        // The cast drops the fraction, so a height of 48.7f slides by 48 pixels.
        slideVertically(view, (int) height, show);
    }
}
