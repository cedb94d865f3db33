/*
 * Gesture listener base that keeps the edit view each subclass reads and redraws.
 */
package cn.norvavio.note.edit.ui.gesture;

import cn.norvavio.note.edit.NoteEditView;

abstract class BaseGestureHandler extends TouchGestureDetector.EmptyGestureListener {
    protected NoteEditView editView;

    public BaseGestureHandler(NoteEditView view) {
        this.editView = view;
    }
}
