/*
 * Turns the raw touch events of a view into drag, fling and pinch-scale callbacks on one
 * OnGestureListener. create picks an implementation by SDK level, and the three handlers form a
 * chain: ScaleGestureHandler feeds each event to a ScaleGestureDetector and then passes it to
 * MultiTouchHandler. MultiTouchHandler tracks which finger is active and then defers to
 * SingleTouchHandler, which detects drags and flings. create sets the shared listener after
 * construction, so it is in place before the first event. Callers must pass every event of a
 * gesture, in order, to onTouchEvent; isInProgress tells whether a pinch is underway.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class GestureHandler {

    public interface OnGestureListener {

        void onDrag(float dx, float dy);

        void onFling(float startX, float startY, float velocityX, float velocityY);

        void onScale2(float scaleFactor, float focusX, float focusY);

        void onScaleEnd2(float scaleFactor, float focusX, float focusY);
    }

    /**
     * Receives every callback from every handler in the chain; only create assigns it.
     */
    OnGestureListener listener;

    /**
     * Below API 5 there is no multi-pointer support and below API 8 there is no
     * ScaleGestureDetector, so, for example, SDK 7 gets MultiTouchHandler and never produces scale
     * callbacks.
     */
    public static GestureHandler create(Context context, OnGestureListener listener) {
        GestureHandler handler;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < 5) {
            handler = new SingleTouchHandler(context);
        } else if (sdkVersion < 8) {
            handler = new MultiTouchHandler(context);
        } else {
            handler = new ScaleGestureHandler(context);
        }
        handler.listener = listener;
        return  handler;
    }

    /**
     * Only ScaleGestureHandler can report true; the other handlers always answer false.
     */
    public abstract boolean isInProgress();

    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * Adds pinch scaling on top of multi-finger dragging by running a ScaleGestureDetector over
     * the same event stream.
     */
    @TargetApi(8)
    private static class ScaleGestureHandler extends MultiTouchHandler {
        private final ScaleGestureDetector scaleDetector;
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector
                .OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's scale factor is the ratio against the previous scale event, so
                // the listener receives an incremental factor on each call, not a running total.
                listener.onScale2(detector.getScaleFactor(),
                            detector.getFocusX(),
                            detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true accepts the gesture, so the detector goes on to call onScale for
                // the following events.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Reports the last factor and focus point once the pinch finishes.
                listener.onScaleEnd2(detector.getScaleFactor(),
                                   detector.getFocusX(),
                                   detector.getFocusY());
            }
        };

        public ScaleGestureHandler(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isInProgress() {
            return scaleDetector.isInProgress();
        }

        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees each event first and its result is ignored; the same event still
            // reaches drag handling, so a pinch can also produce onDrag from the active finger.
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

    /**
     * Keeps drags tied to one finger while others come and go, so the drag continues smoothly when
     * the finger that started it is lifted.
     */
    @TargetApi(5)
    private static class MultiTouchHandler extends SingleTouchHandler {
        /**
         * Id of the finger whose coordinates drive the drag; INVALID_POINTER_ID when no finger is
         * down.
         */
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * Pointer indices shift as fingers are added or removed, so this index is worked out again
         * from the id on every event.
         */
        private int activePointerIndex = 0;

        public MultiTouchHandler(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Masking strips the pointer-index bits, so a secondary finger lifting matches
            // ACTION_POINTER_UP whichever finger it is.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    this.activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    this.activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The index of the lifting finger sits in the upper bits; when the second of
                    // two fingers lifts, this gives 1.
                    final int pointerIndex = ((event.getAction() &
                            MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == this.activePointerId) {
                        // If the active finger lifted, take index 0, or index 1 when index 0 is
                        // the one leaving. The last position moves to the new finger so the next
                        // move doesn't report a jump equal to the gap between the fingers.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        this.activePointerId = event.getPointerId(newPointerIndex);
                        this.lastX = event.getX(newPointerIndex);
                        this.lastY = event.getY(newPointerIndex);
                    }
                    break;
            }
            // With no active finger the lookup falls back to id 0; findPointerIndex gives -1 for
            // an id that is not in the event, and getTouchX and getTouchY handle that.
            this.activePointerIndex = event.findPointerIndex(this.activePointerId
                    != MotionEvent.INVALID_POINTER_ID ? this.activePointerId : 0);
            return super.onTouchEvent(event);
        }

        /**
         * An index the event rejects, such as -1, throws; the catch falls back to the primary
         * pointer's coordinates.
         */
        float getTouchX(MotionEvent event) {
            try {
                return event.getX(this.activePointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        float getTouchY(MotionEvent event) {
            try {
                return event.getY(this.activePointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }

    }

    /**
     * Base of the chain: reads only the primary pointer, starts a drag once movement passes the
     * touch slop and reports a fling on release when it is fast enough.
     */
    private static class SingleTouchHandler extends GestureHandler {
        /**
         * Density-scaled minimum speed, in pixels per second, that a release must reach to count
         * as a fling.
         */
        final float minFlingVelocity;
        final float touchSlop;
        /**
         * Position the next drag delta is measured from; it is updated only while dragging.
         */
        float lastX, lastY;
        /**
         * Obtained on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL, so it is null
         * between gestures.
         */
        private VelocityTracker velocityTracker;
        /**
         * Turns true once movement passes the slop and stays true until the next ACTION_DOWN.
         */
        private boolean isDragging;

        public SingleTouchHandler(Context context) {
            final ViewConfiguration configuration = ViewConfiguration
                    .get(context);
            this.minFlingVelocity = configuration
                    .getScaledMinimumFlingVelocity();
            this.touchSlop = configuration.getScaledTouchSlop();
        }

        float getTouchX(MotionEvent event) {
            return event.getX();
        }

        float getTouchY(MotionEvent event) {
            return event.getY();
        }

        public boolean isInProgress() {
            return false;
        }

        public boolean onTouchEvent(MotionEvent event) {
            // Matches the raw action, so secondary-finger events, which carry index bits, fall
            // through here and only reach the subclass's handling.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    this.velocityTracker = VelocityTracker.obtain();
                    this.velocityTracker.addMovement(event);

                    this.lastX = getTouchX(event);
                    this.lastY = getTouchY(event);

                    this.isDragging = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float x = getTouchX(event);
                    final float y = getTouchY(event);
                    final float dx = x - this.lastX;
                    final float dy = y - this.lastY;

                    if (!this.isDragging) {
                        // Until the drag starts, lastX and lastY still hold the down position, so
                        // the slop is measured from there. With a slop of 8 and a move of (6, 6),
                        // the distance is about 8.49, so the drag starts and that whole (6, 6)
                        // delta is reported.
                        this.isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                    }

                    if (this.isDragging) {
                        listener.onDrag(dx, dy);
                        this.lastX = x;
                        this.lastY = y;

                        // Samples are added only after the drag starts, so the velocity comes from
                        // the down event and the drag moves.
                        if (this.velocityTracker != null) {
                            this.velocityTracker.addMovement(event);
                        }
                    }
                    break;
                }

                // A cancelled gesture drops the tracker without reporting a fling.
                case MotionEvent.ACTION_CANCEL: {
                    if (this.velocityTracker == null) {
                        break;
                    }

                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (this.isDragging) {
                        if (this.velocityTracker != null) {
                            this.lastX = getTouchX(event);
                            this.lastY = getTouchY(event);

                            // Compute velocity in pixels per second
                            this.velocityTracker.addMovement(event);
                            // A unit of 1000 makes the velocities pixels per second.
                            this.velocityTracker.computeCurrentVelocity(1000);

                            final float vX = this.velocityTracker.getXVelocity(), vY = this.velocityTracker.getYVelocity();
                            // The faster axis decides the fling; for vX = -300 and vY = 1200 the
                            // value compared is 1200.
                            float velocity = Math.max(Math.abs(vX), Math.abs(vY));

                            if (velocity >= this.minFlingVelocity) {
                                // Both velocities are negated before they are reported, so the
                                // listener gets the direction opposite to the finger's motion.
                                listener.onFling(this.lastX, this.lastY, -vX, -vY);
                            }
                        }
                    }

                    // Recycle Velocity Tracker
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                    break;
                }
            }

            // Every event is reported as consumed, whichever action it carries.
            return true;
        }
    }
}
