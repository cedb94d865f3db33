/*
 * A static hook that lets layout code request a full redraw of the editor view without holding a
 * reference to it. install binds the hook to a NoteEditView. getCallback never returns null: when
 * nothing is installed, including after clear, it creates and keeps a no-op callback.
 */
package cn.norvavio.note.edit.util;

import cn.norvavio.note.edit.NoteEditView;

public class InvalidateNotifier {
    private static InvalidateCallback callback;

    public static InvalidateCallback getCallback() {
        if (callback == null) {
            InvalidateCallback emptyCallback = new InvalidateCallback() {
                @Override
                public void onInvalidate() {

                }
            };
            callback = emptyCallback;
        }
        return callback;
    }

    public static void install(final NoteEditView view) {
        InvalidateCallback realCallback = new InvalidateCallback() {
            @Override
            public void onInvalidate() {
                view.invalidate();
            }
        };
        callback = realCallback;
    }

    public static void clear() {
        callback = null;
    }

    public static interface InvalidateCallback
    {
        public abstract void onInvalidate();
    }
}
