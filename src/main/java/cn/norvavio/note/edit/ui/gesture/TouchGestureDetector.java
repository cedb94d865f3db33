/*
 * Turns a stream of MotionEvents into gesture callbacks: down, show-press, long press, single tap,
 * confirmed single tap, scroll, fling and double tap. Timed gestures are Handler messages
 * (SHOW_PRESS, LONG_PRESS, TAP) posted on ACTION_DOWN. They are removed when a move leaves the tap
 * region, a second pointer goes down, the finger lifts or reset runs. State carries across calls:
 * a copy of the down event, the previous up event, region flags and a VelocityTracker. A second,
 * wider region decides double taps, and scrolling during a long press can be switched on.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class TouchGestureDetector {
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Squared pixel thresholds, compared with squared distances so no square root is needed; both
     * are set in init.
     */
    private int touchSlopSquare;
    private int doubleTapSlopSquare;
    /**
     * Fling speed limits in pixels per second; the maximum also caps the computed velocity.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;

    public interface GestureCallback {
        boolean onDown(MotionEvent e);

        void onUp(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                         float distanceY);

        void onLongPress(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY);
    }

    public interface DoubleTapListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        boolean onDoubleTapEvent(MotionEvent e);
    }

    public static class EmptyGestureListener implements GestureCallback, DoubleTapListener {

        @Override
        public void onUp(MotionEvent e) {

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Runs timed gestures on the main looper, or on the looper of a given handler. Each message
     * reads currentDownEvent as it is when the message fires.
     */
    private class MessageHandler extends Handler {
        MessageHandler() {
            super(Looper.getMainLooper());
        }

        MessageHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PRESS:
                    listener.onShowPress(currentDownEvent);
                    break;

                case LONG_PRESS:
                    dispatchLongPress();
                    break;

                case TAP:
                    // If the user's finger is still down, do not count it as a tap
                    if (doubleTapListener != null && !stillDown) {
                        doubleTapListener.onSingleTapConfirmed(currentDownEvent);
                    }
                    break;

                default:
                    // This class sends only the three codes above; any other code is rejected with
                    // a RuntimeException.
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    // squared distance beyond which a second tap no longer counts as a double tap
    private int touchSlopSquare2 = 400;

    private int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    private boolean allowScrollDuringLongPress = false;

    /**
     * A double tap needs three things: the first touch never moved beyond touchSlopSquare2, the
     * second down comes within DOUBLE_TAP_TIMEOUT of the first up, and the two downs lie closer
     * than doubleTapSlop. With a slop of 100, downs at (10,10) and (70,90) give 3600 + 6400 =
     * 10000, which is not below 10000, so this is not a double tap.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp,
                                          MotionEvent secondDown) {
        if (!alwaysInBiggerTapRegion) {
            return false;
        }

        if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT) {
            return false;
        }

        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();

        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare);
    }

    private final GestureCallback listener;
    private DoubleTapListener doubleTapListener;

    /**
     * Set on down and cleared on up or reset.
     */
    private boolean stillDown;
    /**
     * Set when LONG_PRESS fires. It blocks scrolling unless that is allowed, and stops tap and
     * fling handling on the up.
     */
    private boolean inLongPress;

    /**
     * currentDownEvent is a private copy that is recycled on the next down; previousUpEvent is a
     * copy of the last up, kept for the double-tap test.
     */
    private MotionEvent currentDownEvent;
    private MotionEvent previousUpEvent;

    /**
     * alwaysInTapRegion stays true until the finger moves past touchSlop. alwaysInBiggerTapRegion
     * stays true until the finger passes touchSlopSquare2 while still inside the tap region.
     */
    private boolean alwaysInTapRegion;
    private boolean alwaysInBiggerTapRegion;
    /**
     * True from a double-tap down until its up; meanwhile moves and the up go to onDoubleTapEvent
     * instead of scroll or tap handling.
     */
    private boolean inDoubleTap;

    /**
     * The last point that scroll distances are measured from; a scroll distance is this point
     * minus the current position.
     */
    private float downFocusX;
    private float downFocusY;

    private final Handler handler;
    /**
     * When true, a second pointer going down resets the detector, and moves with several pointers
     * are ignored.
     */
    private boolean pointerSupported;

    /**
     * Obtained lazily, and recycled on up and on reset.
     */
    private VelocityTracker velocityTracker;
    private static final int TAP = 3;

    private static final int SHOW_PRESS = 1;

    private static final int LONG_PRESS = 2;

    /**
     * Whether a long press message is posted on touch down.
     */
    private boolean longpressEnabled;

    /**
     * Posts on the main looper.
     */
    public TouchGestureDetector(Context context, GestureCallback listener) {
        this(context, listener, null);
    }

    /**
     * Pointer support is on when the app's targetSdkVersion is at least FROYO, and off when there
     * is no context.
     */
    public TouchGestureDetector(Context context, GestureCallback listener, Handler handler) {
        this(context, listener, handler,
                context != null && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.FROYO);
    }

    public TouchGestureDetector(Context context, GestureCallback listener, Handler handler,
                                boolean pointerSupported) {
        if (handler != null) {
            // A given handler only lends its looper; MessageHandler still handles the messages.
            this.handler = new MessageHandler(handler);
        } else {
            this.handler = new MessageHandler();
        }
        this.listener = listener;
        // A listener that also implements DoubleTapListener gets double-tap callbacks without a
        // separate setDoubleTapListener call.
        if (listener instanceof DoubleTapListener) {
            setDoubleTapListener((DoubleTapListener) listener);
        }
        init(context, pointerSupported);
    }

    @Deprecated
    public TouchGestureDetector(GestureCallback listener) {
        this(null, listener, null);
    }

    @Deprecated
    public TouchGestureDetector(GestureCallback listener, Handler handler) {
        this(null, listener, handler);
    }

    /**
     * Throws NullPointerException for a null listener. Without a context the unscaled static
     * ViewConfiguration values are used and the double-tap slop is 100 pixels; with a context the
     * values are scaled for the display.
     */
    private void init(Context context, boolean pointerSupported) {
        if (listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }

        longpressEnabled = true;
        this.pointerSupported = pointerSupported;

        int touchSlop, doubleTapSlop;
        if (context == null) {
            touchSlop = ViewConfiguration.getTouchSlop();
            doubleTapSlop = 100;
            minFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
            maxFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        } else {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            doubleTapSlop = configuration.getScaledDoubleTapSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
        // Squared once here so that each move check compares squared distances; for example, a
        // touch slop of 8 gives 64.
        touchSlopSquare = touchSlop * touchSlop;
        doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    /**
     * Removing TAP keeps a pending single-tap confirmation from following the long press.
     */
    private void dispatchLongPress() {
        handler.removeMessages(TAP);
        inLongPress = true;
        listener.onLongPress(currentDownEvent);
    }

    /**
     * Cancels all pending timed gestures and drops the velocity data; currentDownEvent and
     * previousUpEvent are kept.
     */
    public void reset() {
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        inDoubleTap = false;
        stillDown = false;
        if (inLongPress) {
            inLongPress = false;
        }
    }

    public final void setLongPressTimeout(int longPressTimeout) {
        this.longPressTimeout = longPressTimeout;
    }

    /**
     * Feeds an event to the velocity tracker without running gesture detection.
     */
    public void addMovement(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    public void setAllowScrollDuringLongPress(boolean allow) {
        allowScrollDuringLongPress = allow;
    }

    /**
     * Routes a synthetic ACTION_CANCEL through onTouchEvent, which resets the detector, and then
     * recycles the event.
     */
    public void cancel() {
        MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    /**
     * Returns true when a callback called for this event reported it handled. Every event, cancels
     * included, is added to the velocity tracker first.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        float y = ev.getY();
        float x = ev.getX();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        boolean handled = false;

        // Masking strips the pointer index, so the ACTION_POINTER_1_UP case below matches any
        // pointer going up.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerSupported) {
                    reset();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                handled = false;
                if (doubleTapListener != null) {
                    // A pending TAP means a down less than DOUBLE_TAP_TIMEOUT ago has not been
                    // confirmed yet. Removing it cancels that confirmation whether or not this
                    // down turns out to be a double tap.
                    boolean hadTapMessage = handler.hasMessages(TAP);
                    if (hadTapMessage) {
                        handler.removeMessages(TAP);
                    }
                    if ((currentDownEvent != null)
                            && (previousUpEvent != null)
                            && hadTapMessage
                            && isConsideredDoubleTap(currentDownEvent, previousUpEvent, ev)) {
                        // onDoubleTap gets the first tap's down event, and onDoubleTapEvent gets
                        // this second down.
                        inDoubleTap = true;
                        handled = doubleTapListener.onDoubleTap(currentDownEvent);
                        handled |= doubleTapListener.onDoubleTapEvent(ev);
                    } else {
                        // Not a double tap: a single tap is confirmed after DOUBLE_TAP_TIMEOUT
                        // unless another down arrives first.
                        handler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
                    }
                }
                downFocusX = x;
                downFocusY = y;
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                // Android can reuse the event it passes in, so a copy is kept; the previous copy
                // is recycled first.
                currentDownEvent = MotionEvent.obtain(ev);
                alwaysInTapRegion = true;
                alwaysInBiggerTapRegion = true;
                stillDown = true;
                inLongPress = false;

                // The long press fires TAP_TIMEOUT plus longPressTimeout after the down time, and
                // show-press fires TAP_TIMEOUT after it. Both are measured from the event's down
                // time, not from now.
                if (longpressEnabled) {
                    handler.removeMessages(LONG_PRESS);
                    handler
                            .sendEmptyMessageAtTime(LONG_PRESS, currentDownEvent.getDownTime()
                                    + TAP_TIMEOUT + longPressTimeout);
                }
                handler.sendEmptyMessageAtTime(SHOW_PRESS, currentDownEvent.getDownTime()
                        + TAP_TIMEOUT);
                // Short-circuits: when a double-tap callback has already returned true, onDown is
                // not called for this down.
                handled = handled || listener.onDown(ev);
                break;

            case MotionEvent.ACTION_POINTER_1_UP:
                if (!pointerSupported || ev.getPointerCount() != 2) {
                    break;
                }
                // The pointer that stays down becomes the new scroll origin: pointer 1 if pointer
                // 0 lifted, otherwise pointer 0. The velocity tracker restarts so the lifted
                // finger does not feed into a fling.
                int index = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 ? 1 : 0;
                downFocusX = ev.getX(index);
                downFocusY = ev.getY(index);
                velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                break;

            case MotionEvent.ACTION_MOVE:
                // During a long press, moves are ignored unless
                // setAllowScrollDuringLongPress(true) was called.
                if (inLongPress && !allowScrollDuringLongPress) {
                    break;
                }
                if (pointerSupported && ev.getPointerCount() > 1) {
                    break;
                }

                // Positive when the finger has moved left or up since the last reported point.
                final float scrollX = downFocusX - x;
                final float scrollY = downFocusY - y;
                if (inDoubleTap) {
                    handled |= doubleTapListener.onDoubleTapEvent(ev);
                } else if (alwaysInTapRegion) {
                    // Measured from the original down point. For example, with a squared slop of
                    // 64 a move of (6, 6) gives 72, which starts scrolling and leaves the tap
                    // region, while 72 < 400 keeps the wider double-tap region.
                    final int deltaX = (int) (x - currentDownEvent.getX());
                    final int deltaY = (int) (y - currentDownEvent.getY());
                    int distance = (deltaX * deltaX) + (deltaY * deltaY);
                    if (distance > touchSlopSquare) {
                        handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                        downFocusX = x;
                        downFocusY = y;
                        alwaysInTapRegion = false;
                        handler.removeMessages(TAP);
                        handler.removeMessages(SHOW_PRESS);
                        handler.removeMessages(LONG_PRESS);
                    }
                    // The wider region is only checked inside the tap region, so it is no longer
                    // updated once scrolling has begun.
                    if (distance > touchSlopSquare2) {
                        alwaysInBiggerTapRegion = false;
                    }
                } else if ((Math.abs(scrollX) >= 1) || (Math.abs(scrollY) >= 1)) {
                    // Once the tap region has been left, every move of at least one pixel on
                    // either axis is reported and becomes the new origin.
                    handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                    downFocusX = x;
                    downFocusY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                stillDown = false;
                // Copied because it is kept as previousUpEvent for the next double-tap test.
                MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                if (inDoubleTap) {
                    handled |= doubleTapListener.onDoubleTapEvent(ev);
                } else if (inLongPress) {
                    handler.removeMessages(TAP);
                    inLongPress = false;
                } else if (alwaysInTapRegion) {
                    // A tap's up reports onSingleTapUp. The TAP message stays pending, so
                    // onSingleTapConfirmed can still follow if no second down comes.
                    handled = listener.onSingleTapUp(ev);
                } else {
                    // A fling must travel the minimum tap distance
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // Velocities in pixels per second, capped at maxFlingVelocity; either axis
                    // above minFlingVelocity counts as a fling.
                    final float velocityY = velocityTracker.getYVelocity();
                    final float velocityX = velocityTracker.getXVelocity();

                    if ((Math.abs(velocityY) > minFlingVelocity)
                            || (Math.abs(velocityX) > minFlingVelocity)) {
                        handled = listener.onFling(currentDownEvent, ev, velocityX, velocityY);
                    }
                }
                if (previousUpEvent != null) {
                    previousUpEvent.recycle();
                }
                previousUpEvent = currentUpEvent;
                // Velocity data and double-tap state last one gesture only, and onUp runs on every
                // up whichever branch ran.
                velocityTracker.recycle();
                velocityTracker = null;
                inDoubleTap = false;
                handler.removeMessages(SHOW_PRESS);
                handler.removeMessages(LONG_PRESS);
                listener.onUp(ev);
                break;

            case MotionEvent.ACTION_CANCEL:
                // Falls through to default, which only breaks.
                reset();
            default:
                break;
        }

        return handled;
    }

    /**
     * Stores the event itself without copying, so the next ACTION_DOWN will recycle it; the scroll
     * origin moves to its position.
     */
    public void setCurrentDownEvent(MotionEvent currentDownEvent) {
        this.currentDownEvent = currentDownEvent;
        downFocusX = currentDownEvent.getX();
        downFocusY = currentDownEvent.getY();
    }
}
