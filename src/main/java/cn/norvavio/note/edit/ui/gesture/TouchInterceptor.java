/*
 * Routes the edit view's touch stream between a list of pluggable gesture handlers and a gesture
 * detector whose callbacks go to one delegate listener. interceptTouchEvent decides on a down, or
 * on a vertical drag past the slop, whether to claim the stream. dispatchTouchEvent then lets the
 * first handler that accepts a down own the gesture until up or cancel, and otherwise falls back
 * to the detector. When a handler rejects a move, the detector is re-seeded with a new down at
 * that point so it carries on from there. Shared state is the active handler, a flag that drops
 * events after a rejection, and two state codes.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.norvavio.note.edit.NoteEditView;

import java.util.ArrayList;
import java.util.Iterator;

public class TouchInterceptor extends TouchGestureDetector.EmptyGestureListener {
    /**
     * Shared by every instance; each constructor overwrites it from its own view's configuration.
     */
    private static int touchSlop;
    private static int touchSlopSquared;

    private final TouchGestureDetector detector;
    private final NoteEditView editView;
    private final LocalizedTouchListener delegate;
    /**
     * Y of the last down, or of the last move that crossed the slop; the base for the next slop
     * test.
     */
    private float lastY;
    /**
     * 0 between a down and its up or cancel, -1 otherwise; changed only by updateTouchState and
     * read by isTouching.
     */
    private int touchState = -1;
    /**
     * -1 before any down, 0 after a down seen by interceptTouchEvent, 1 once the delegate accepts
     * a fling.
     */
    private int gestureState = -1;

    private final ArrayList<GestureHandler> handlers = new ArrayList<>();
    /**
     * Handler that accepted the current gesture's down; null while the detector and delegate own
     * the gesture.
     */
    private GestureHandler activeHandler = null;
    /**
     * Set when the active handler rejects an event that is not a move or an up; until the next up
     * or down clears it, up, move and other actions return false without reaching the detector.
     */
    private boolean handlerCancelled = false;

    /**
     * handleTouch returns true to keep the gesture, reset is called when the handler is dropped,
     * and the listener receives the touch-down and touch-up notices.
     */
    public interface GestureHandler {
        LocalizedTouchListener getListener();

        boolean handleTouch(MotionEvent paramMotionEvent);

        void reset();
    }

    /**
     * Adds touch-down and touch-up hooks to the gesture callbacks; by default a touch-down is not
     * consumed.
     */
    public static class TouchListener extends TouchGestureDetector.EmptyGestureListener {
        public boolean onTouchDown(MotionEvent e) {
            return false;
        }

        public void onTouchUp(MotionEvent e) {
        }
    }

    /**
     * Wraps a target listener so every callback receives a copy of the event in content
     * coordinates. Each copy is recycled as soon as the target returns, so the target must not
     * keep a reference to it.
     */
    public static class LocalizedTouchListener extends TouchListener {
        private final TouchListener target;
        private final NoteEditView view;

        public LocalizedTouchListener(NoteEditView view, TouchListener target) {
            this.view = view;
            this.target = target;
        }

        // Copies the event with its location mapped into the view's content coordinates.
        private MotionEvent toLocalEvent(MotionEvent e) {
            MotionEvent ne = MotionEvent.obtain(e);
            ne.setLocation(this.view.toContentX((int) e.getX()),
                    this.view.toContentY((int) e.getY()));
            return ne;
        }

        @Override
        public void onTouchUp(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            this.target.onTouchUp(ne);
            ne.recycle();
        }

        @Override
        public boolean onTouchDown(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            boolean ret = this.target.onTouchDown(ne);
            ne.recycle();
            return ret;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            boolean ret = this.target.onDoubleTap(ne);
            ne.recycle();
            return ret;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            boolean ret = this.target.onDoubleTapEvent(ne);
            ne.recycle();
            return ret;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            boolean ret = this.target.onDown(ne);
            ne.recycle();
            return ret;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            MotionEvent ne1 = toLocalEvent(e1);
            MotionEvent ne2 = toLocalEvent(e2);
            boolean ret = this.target.onFling(ne1, ne2, velocityX, velocityY);
            ne1.recycle();
            ne2.recycle();
            return ret;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            this.target.onLongPress(ne);
            ne.recycle();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            MotionEvent ne1 = toLocalEvent(e1);
            MotionEvent ne2 = toLocalEvent(e2);
            // The horizontal distance is always passed as 0, so targets see only vertical
            // scrolling.
            boolean ret = this.target.onScroll(ne1, ne2, 0, distanceY);
            ne1.recycle();
            ne2.recycle();
            return ret;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            this.target.onShowPress(ne);
            ne.recycle();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            boolean ret = this.target.onSingleTapConfirmed(ne);
            ne.recycle();
            return ret;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            MotionEvent ne = toLocalEvent(e);
            boolean ret = this.target.onSingleTapUp(ne);
            ne.recycle();
            return ret;
        }
    }

    /**
     * Tests vertical movement only, against the squared slop so no square root is needed; the
     * float difference is truncated to int first. With a slop of 24 (squared 576), a dy of 24.9
     * becomes 24, and 576 is not above 576, so the test fails; a dy of -25 gives 625 and passes.
     * On success lastY moves to the current y.
     */
    private boolean hasMovedBeyondSlop(MotionEvent event) {
        float y = event.getY();
        int dy = (int) (y - this.lastY);
        if (dy * dy > touchSlopSquared) {
            this.lastY = y;
            return true;
        }
        return false;
    }

    /**
     * Builds a new down event at this event's position and time, with down time equal to event
     * time, so this point becomes the start of a gesture for the detector.
     */
    private MotionEvent toDownEvent(MotionEvent event) {
        return MotionEvent.obtain(event.getEventTime(),
                event.getEventTime(), 0, event.getX(), event.getY(),
                event.getMetaState());
    }

    /**
     * Reads the scaled touch slop from the view's context and lets the detector keep scrolling
     * during a long press.
     */
    public TouchInterceptor(NoteEditView view, LocalizedTouchListener listener) {
        touchSlop = ViewConfiguration.get(view.getContext())
                .getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        this.editView = view;
        this.delegate = listener;
        this.detector = new TouchGestureDetector(this.editView.getContext(),
                this);
        this.detector.setAllowScrollDuringLongPress(true);
    }

    /**
     * Passes the value to the detector as its long-press timeout.
     */
    public void setSlop(int slop) {
        this.detector.setLongPressTimeout(slop);
    }

    public void addHandler(GestureHandler handler) {
        this.handlers.add(handler);
    }

    /**
     * Tracks only down (0) against up (1) or cancel (3); other actions leave touchState unchanged.
     */
    public void updateTouchState(MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                this.touchState = 0;
                return;
            case 1:
            case 3:
                this.touchState = -1;
                return;
            default:
                return;
        }
    }

    public void cancel() {
        this.detector.cancel();
    }

    /**
     * Decides whether to take over the touch stream. It returns true for a down that a listener
     * consumes or that arrives mid-fling, and for a move that crosses the slop after a down. Up,
     * cancel and other actions return false.
     */
    public boolean interceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                // A down that arrives while a fling is still running is consumed.
                boolean consume = (this.gestureState == 1) && !this.editView.isFlingFinished();
                // The down goes to the active handler's listener, or else to each handler's
                // listener in order until one consumes it.
                if (!consume) {
                    if (this.activeHandler != null) {
                        consume = this.activeHandler.getListener().onTouchDown(event);
                    } else {
                        Iterator<GestureHandler> ite = this.handlers.iterator();
                        while (ite.hasNext()) {
                            consume = ite.next().getListener().onTouchDown(event);
                            if (consume)
                                break;
                        }
                    }
                }
                // Only a down that nothing consumed is fed to the detector to start its tracking.
                if (!consume) {
                    this.detector.addMovement(event);
                }
                // A new down ends any fling state and becomes the base for the slop test.
                this.gestureState = 0;
                this.lastY = event.getY();
                return consume;
            case 2:
                // Every move is recorded, but only while gestureState is 0 can a move trigger
                // interception.
                this.detector.addMovement(event);
                if ((this.gestureState == 0) && hasMovedBeyondSlop(event)) {
                    // Re-seeds the detector's down at the crossing point so the detector takes
                    // this position as the start of the gesture.
                    this.detector.setCurrentDownEvent(toDownEvent(event));
                    this.lastY = event.getY();
                    return true;
                }
                break;
            case 1:
            case 3:
            default:
                return false;
        }
        return false;
    }

    public boolean isTouching() {
        return this.touchState == 0;
    }

    /**
     * Passes one event to the active handler, to the dropped state or to the detector, and returns
     * whether it was handled. Cancel (3) and pointer-down (5) end the gesture at once: the
     * handler's listener, or else the delegate, gets a touch-up.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        GestureHandler handler = activeHandler;
        switch (event.getActionMasked()) {
            case 3:
            case 5:
                if (handler != null) {
                    handler.getListener().onTouchUp(event);
                } else {
                    this.delegate.onTouchUp(event);
                }
                this.activeHandler = null;
                return true;
            // Up and move, and below them any other action, share one path: the active handler
            // first, then the dropped state, then the detector.
            case 1:
            case 2:
                if (handler != null) {
                    boolean ret = handler.handleTouch(event);
                    // A handler that rejects the event is reset and dropped, and the rest of the
                    // gesture is marked for dropping.
                    if (!ret) {
                        handler.reset();
                        this.handlerCancelled = true;
                        this.activeHandler = null;
                    }
                    // On up the handler's listener still gets its touch-up even if the handler
                    // just rejected the event; then all state is cleared.
                    if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                        handler.getListener().onTouchUp(event);
                        handlerCancelled = false;
                        if (null != activeHandler) {
                            activeHandler.reset();
                        }
                        activeHandler = null;
                    } else if (!ret && MotionEvent.ACTION_MOVE == event.getActionMasked()) {
                        this.detector.setCurrentDownEvent(toDownEvent(event));
                        handlerCancelled = false;
                        ret = true;
                    }
                    return ret;
                } else if (this.handlerCancelled) {
                    if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                        this.handlerCancelled = false;
                    }
                    return false;
                } else {
                    // With no handler owning the gesture, the detector drives the delegate
                    // callbacks.
                    boolean ret = this.detector.onTouchEvent(event);
                    if (ret && MotionEvent.ACTION_DOWN == event.getAction()) {
                        MotionEvent fakeEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                        Iterator<GestureHandler> ite = this.handlers.iterator();
                        while (ite.hasNext()) {
                            ite.next().handleTouch(fakeEvent);
                        }
                        fakeEvent.recycle();
                    }
                    // The delegate gets its touch-up after the detector has seen the up.
                    if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                        this.delegate.onTouchUp(event);
                    }
                    return ret;
                }
            // Outside (4) and any other action follow the same logic as up and move.
            case 4:
            default:
                if (handler != null) {
                    boolean ret = handler.handleTouch(event);
                    if (!ret) {
                        handler.reset();
                        this.handlerCancelled = true;
                        this.activeHandler = null;
                    }
                    if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                        handler.getListener().onTouchUp(event);
                        handlerCancelled = false;
                        if (null != activeHandler) {
                            activeHandler.reset();
                        }
                        activeHandler = null;
                    } else if (!ret && MotionEvent.ACTION_MOVE == event.getActionMasked()) {
                        this.detector.setCurrentDownEvent(toDownEvent(event));
                        handlerCancelled = false;
                        ret = true;
                    }
                    return ret;
                } else if (this.handlerCancelled) {
                    if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                        this.handlerCancelled = false;
                    }
                    return false;
                } else {
                    boolean ret = this.detector.onTouchEvent(event);
                    if (ret && MotionEvent.ACTION_DOWN == event.getAction()) {
                        MotionEvent fakeEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                        Iterator<GestureHandler> ite = this.handlers.iterator();
                        while (ite.hasNext()) {
                            ite.next().handleTouch(fakeEvent);
                        }
                        fakeEvent.recycle();
                    }
                    if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                        this.delegate.onTouchUp(event);
                    }
                    return ret;
                }
            // A down that arrives while a handler is active goes to that handler alone; if the
            // handler rejects it, the drop flag is set.
            case 0:
                if (handler != null) {
                    boolean handled = handler.handleTouch(event);
                    if (!handled) {
                        handler.reset();
                        this.handlerCancelled = true;
                        this.activeHandler = null;
                    }
                    return handled;
                }
                // A new down with no active handler clears the drop flag and is offered to the
                // handlers in list order; the first to return true takes the gesture.
                handlerCancelled = false;
                Iterator<GestureHandler> ite = handlers.iterator();
                while (ite.hasNext()) {
                    GestureHandler h = ite.next();
                    if(h.handleTouch(event)) {
                        this.activeHandler = h;
                        // Handlers before the one that took the gesture get a cancel event.
                        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                        Iterator<GestureHandler> ite2 = this.handlers.iterator();
                        while (ite2.hasNext()) {
                            GestureHandler h2 = ite2.next();
                            if (h2 == h) {
                                break;
                            }
                            h2.handleTouch(cancel);
                        }
                        cancel.recycle();
                        return true;
                    }
                }
                // No handler took the down, so the detector gets it.
                boolean ret = this.detector.onTouchEvent(event);
                // If the detector consumed the down, every handler receives a cancel event at
                // (0,0) so that none keeps state from the down it was offered.
                if (ret && MotionEvent.ACTION_DOWN == event.getAction()) {
                    MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    Iterator<GestureHandler> ite3 = this.handlers.iterator();
                    while (ite3.hasNext()) {
                        ite3.next().handleTouch(cancel);
                    }
                    cancel.recycle();
                }
                if (MotionEvent.ACTION_UP == event.getActionMasked()) {
                    this.delegate.onTouchUp(event);
                }
                return ret;
        }
    }

    /**
     * Detector callbacks go straight to the delegate, which maps them into content coordinates.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return this.delegate.onDoubleTap(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return this.delegate.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // An accepted fling sets gestureState to 1, so interceptTouchEvent consumes a down that
        // arrives before the view's fling finishes.
        boolean ret = this.delegate.onFling(e1, e2, velocityX, velocityY);
        if (ret) {
            this.gestureState = 1;
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        this.delegate.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return this.delegate.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        this.delegate.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return this.delegate.onSingleTapUp(e);
    }
}
