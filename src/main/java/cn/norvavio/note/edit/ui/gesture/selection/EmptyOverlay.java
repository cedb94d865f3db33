/*
 * A touch handler owned by a CaretGestureListener that draws nothing and allows scrolling during a
 * long press; the rest of its behaviour comes from AbstractTouchHandler.
 */
package cn.norvavio.note.edit.ui.gesture.selection;

import android.graphics.Canvas;

import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.ui.gesture.AbstractTouchHandler;
import cn.norvavio.note.edit.ui.gesture.SelectionGestureHandler;

public class EmptyOverlay extends AbstractTouchHandler {

    public EmptyOverlay(NoteEditView view, CaretGestureListener owner, SelectionGestureHandler parent) {
        super(view, owner, parent);

        setAllowScrollDuringLongPress(true);
    }

    @Override
    public void draw(Canvas canvas) {
    }

}
