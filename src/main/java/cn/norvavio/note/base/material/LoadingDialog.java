/*
 * Keeps at most one loading dialog: show replaces any current one, and dismiss closes it and
 * forgets it.
 */
package cn.norvavio.note.base.material;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import cn.norvavio.note.base.dialog.ManagedDialog;

/**
 * One modal spinner for the whole app. show/dismiss and showLoading/hideLoading are the same pair.
 */
public class LoadingDialog {

    /**
     * The dialog on screen, or null; shared by all callers.
     */
    private static ManagedDialog sDialog;

    public static void show(Context context) {
        dismiss();
        ManagedDialog dialog = new ManagedDialog(context);
        // Must come before setContentView, which Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(new ProgressBar(context));
        // Not cancellable by the back key or by outside taps, so only dismiss closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        sDialog = dialog;
        dialog.show();
    }

    public static void dismiss() {
        if (sDialog != null) {
            try {
                // Failures while dismissing are ignored, and the reference is cleared either way.
                sDialog.dismiss();
            } catch (Throwable e) {
            }
            sDialog = null;
        }
    }

    public static void showLoading(Context context) {
        show(context);
    }

    public static void hideLoading() {
        dismiss();
    }
}
