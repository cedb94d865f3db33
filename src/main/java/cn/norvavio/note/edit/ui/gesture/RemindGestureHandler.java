/*
 * Makes the note's remind area respond to touch: a down inside its text rectangle selects it and
 * redraws, an up deselects it and redraws, and a confirmed single tap or a double tap sends the
 * remind click command and records a statistics event.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.graphics.Rect;
import android.view.MotionEvent;

import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.edit.NoteEditView;

class RemindGestureHandler extends BaseGestureHandler {
    public RemindGestureHandler(NoteEditView editView) {
        super(editView);
    }

    /**
     * Maps the raw position into content coordinates and tests it against the remind text
     * rectangle with inclusive edges. For a rect from (10,20) to (110,60), (110,40) is inside and
     * (111,40) is outside. With no remind layout there is no hit.
     */
    private boolean isInsideRemind(MotionEvent event) {
        if (this.editView.getRemindLayout() == null) {
            return false;
        }
        int x = this.editView.toContentX((int) event.getX());
        int y = this.editView.toContentY((int) event.getY());
        Rect rect = this.editView.getRemindLayout().getTextRect();
        if (x < rect.left || x > rect.right || y < rect.top || y > rect.bottom) {
            return false;
        }
        return true;
    }

    @Override
    public void onUp(MotionEvent e) {
        this.editView.getRemindLayout().setSelected(false);
        this.editView.invalidate();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        this.editView.getCommandCenter().dispatchCommand("ID_CLICK_REMIND");
        Statistics.recordEvent("edit_click_remind_time");
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        boolean ret = isInsideRemind(e);
        if (ret) {
            this.editView.getRemindLayout().setSelected(true);
            this.editView.invalidate();
        }
        return ret;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        this.editView.getCommandCenter().dispatchCommand("ID_CLICK_REMIND");
        Statistics.recordEvent("edit_click_remind_time");
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
