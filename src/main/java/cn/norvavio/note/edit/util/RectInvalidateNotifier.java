/*
 * A static hook for redrawing one area of a note item in the editor view. Unlike
 * InvalidateNotifier, getCallback returns null before install and after clear, so callers must
 * check it.
 */
package cn.norvavio.note.edit.util;

import android.graphics.Rect;

import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.NoteItem;

public class RectInvalidateNotifier {

    private static RectInvalidateCallback callback;

    public static RectInvalidateCallback getCallback() {
        return callback;
    }

    public static void install(final NoteEditView view) {
        RectInvalidateCallback realCallback = new RectInvalidateCallback() {
            @Override
            public void onRectInvalidate(final NoteItem item , final Rect rect) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The rect is read when the posted runnable runs on the view's thread. It
                        // is copied and shifted from item coordinates to view coordinates, so
                        // (0,10,100,40) with an item top of 500 becomes (0,510,100,540), and the
                        // caller's rect stays as it was.
                        Rect invalidateRect = new Rect(rect);
                        invalidateRect.offset(0,item.getTop());
                        view.invalidate(invalidateRect);
                    }
                });

            }
        };
        callback = realCallback;
    }

    public static void clear() {
        callback = null;
    }

    public static interface RectInvalidateCallback
    {
        public abstract void onRectInvalidate(NoteItem item , Rect rect);
    }
}
