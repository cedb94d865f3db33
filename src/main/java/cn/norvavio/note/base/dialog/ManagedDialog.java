/*
 * Base dialog that keeps a static registry of showing dialogs so dismissAll can close them
 * together, and that can pin the window height. show registers the dialog and, when the owner
 * context is a BaseActivity, subscribes to its multi-window changes; dismiss and cancel undo both.
 * Errors in show, dismiss, cancel and applyHeight are swallowed.
 */
package cn.norvavio.note.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Vector;

public class ManagedDialog extends Dialog {
    // Dialogs currently showing, so they can be dismissed together
    private static Vector<ManagedDialog> showingDialogs;
    /**
     * Height in px set by setWindowHeight; 0 or less makes applyHeight do nothing.
     */
    private int windowHeight;
    /**
     * Kept in a field so the same instance can be removed on dismiss or cancel.
     */
    public BaseActivity.MultiWindowListener heightListener = new BaseActivity.MultiWindowListener() {
        @Override
        public void onModeChanged(boolean isInMultiWindow) {
            ManagedDialog.this.applyHeight(isInMultiWindow);
        }
    };
    private Context ownerContext;

    public ManagedDialog(Context context) {
        super(context);
        this.ownerContext = context;
    }

    public ManagedDialog(Context context, int themeId) {
        super(context, themeId);
        this.ownerContext = context;
    }

    private static void registerDialog(ManagedDialog dialog) {
        // Created lazily on the first registration; Vector's methods are synchronized, and
        // duplicates are skipped.
        if (showingDialogs == null) {
            showingDialogs = new Vector<>();
        }
        if (!showingDialogs.contains(dialog)) {
            showingDialogs.add(dialog);
        }
    }

    /**
     * The argument is the multi-window state: in multi-window the window fills its parent (-1),
     * otherwise it gets the stored height.
     */
    public void applyHeight(boolean showNotificationBar) {
        try {
            if (this.windowHeight > 0) {
                Window window = this.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                if (showNotificationBar) {
                    params.height = -1;
                } else {
                    params.height = this.windowHeight;
                }
                window.setAttributes(params);
            }
        } catch (Throwable e) {
        }
    }

    public static void dismissAll() {
        if (showingDialogs != null) {
            // Iterates a copy because each dismiss removes the dialog from the registry. The
            // keyboard is hidden first, and the registry is cleared afterwards, dropping entries
            // that were not showing.
            ArrayList<ManagedDialog> copyList = new ArrayList<>(showingDialogs);
            for (ManagedDialog dialog : copyList) {
                if (dialog != null && dialog.isShowing()) {
                    if (dialog.getCurrentFocus() != null) {
                        DisplayUtil.hideSoftInput(dialog.getCurrentFocus());
                    }
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            }
            showingDialogs.clear();
        }
    }

    private static void unregisterDialog(ManagedDialog dialog) {
        if (showingDialogs.contains(dialog)) {
            showingDialogs.remove(dialog);
        }
    }

    /**
     * Applies immediately, using the owner's current multi-window state.
     */
    public void setWindowHeight(int height) {
        this.windowHeight = height;
        boolean isInMultiWindow = DisplayUtil.isInMultiWindow(this.ownerContext);
        this.applyHeight(isInMultiWindow);
    }

    @Override
    public void cancel() {
        try {
            unregisterDialog(this);
            if (this.ownerContext != null && this.ownerContext instanceof BaseActivity) {
                ((BaseActivity)this.ownerContext).removeMultiWindowListener(this.heightListener);
            }
            super.cancel();
        } catch (Throwable e) {
        }
    }

    @Override
    public void dismiss() {
        try {
            unregisterDialog(this);
            if (this.ownerContext != null && this.ownerContext instanceof BaseActivity) {
                ((BaseActivity)this.ownerContext).removeMultiWindowListener(this.heightListener);
            }
            super.dismiss();
        } catch (Throwable e) {
        }
    }

    /**
     * Registration and the listener happen only if super.show returns without throwing.
     */
    @Override
    public void show() {
        try {
            super.show();
            registerDialog(this);
            if (this.ownerContext != null && this.ownerContext instanceof BaseActivity) {
                ((BaseActivity)this.ownerContext).addMultiWindowListener(this.heightListener);
            }
        } catch (Throwable e) {
        }
    }
}
