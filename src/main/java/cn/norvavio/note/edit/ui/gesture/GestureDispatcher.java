/*
 * Routes gestures recognised by a touch detector on the edit view to the first registered handler
 * that claims the down, and sends the rest of that gesture's callbacks to that handler alone.
 * onDown picks the handler, later callbacks reach it only while it is set, and each new down
 * replaces it. The remind handler is the only one registered.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.view.MotionEvent;

import cn.norvavio.note.edit.NoteEditView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GestureDispatcher extends TouchGestureDetector.EmptyGestureListener {
    /**
     * Handler chosen by the last onDown; null when none claimed the down, and then every callback
     * returns false or does nothing.
     */
    private BaseGestureHandler activeHandler;
    private NoteEditView editView;
    private final TouchGestureDetector detector;
    private final List<BaseGestureHandler> handlers;

    public GestureDispatcher(NoteEditView editView) {
        this.editView = editView;
        this.detector = new TouchGestureDetector(editView.getContext(), this);
        this.handlers = new ArrayList<>();
        this.handlers.add(new RemindGestureHandler(editView));
    }

    @Override
    public void onUp(MotionEvent e) {
        if (activeHandler != null) {
            activeHandler.onUp(e);
        }
    }

    /**
     * In preview mode the detector never sees the event and the event stays unhandled. Otherwise
     * the detector processes it, and the result is true whenever a handler holds the current
     * gesture.
     */
    public boolean dispatchTouch(MotionEvent event) {
        if (editView.isPreviewMode()) {
            return false;
        }
        detector.onTouchEvent(event);
        return activeHandler != null;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (activeHandler != null) {
            activeHandler.onDoubleTap(e);
            // The event counts as handled whatever the handler answered, since the handler owns
            // the gesture.
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (activeHandler != null) {
            activeHandler.onDoubleTapEvent(e);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Cleared first so that a down no handler claims leaves no handler from the previous
        // gesture in place.
        activeHandler = null;
        Iterator<BaseGestureHandler> ite = handlers.iterator();
        boolean idown = false;
        // Handlers are asked in list order; the first to return true wins and the rest are not
        // asked.
        while (ite.hasNext()) {
            BaseGestureHandler h = ite.next();
            idown = h.onDown(e);
            if (idown) {
                activeHandler = h;
                break;
            }
        }
        return idown;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (activeHandler != null) {
            activeHandler.onFling(e1, e2, velocityX, velocityY);
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (activeHandler != null) {
            activeHandler.onLongPress(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (activeHandler != null) {
            activeHandler.onScroll(e1, e2, distanceX, distanceY);
            return true;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (activeHandler != null) {
            activeHandler.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (activeHandler != null) {
            activeHandler.onSingleTapConfirmed(e);
            return true;
        }
        return false;
    }
}
