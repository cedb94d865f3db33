/*
 * OkCancelDialog variant with a different layout and an extra action view. It finds that view when
 * the base builds the content view and offers setters for its text and click handler, plus a
 * helper to hide the soft keyboard.
 */
package cn.norvavio.note.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.norvavio.note.R;

/**
 * OkCancelDialog with a second action between OK and cancel.
 */
public class OkCancelDialog2 extends OkCancelDialog {
    /**
     * Null until createContentView has run, and the ok2 setters dereference it.
     */
    private TextView ok2Text;

    public OkCancelDialog2(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.public_dialog_ok2_cancel_layout;
    }

    @Override
    protected View createContentView() {
        View view = super.createContentView();
        // The layout returned by getLayoutResId must contain this id.
        ok2Text = (TextView) view.findViewById(R.id.dialog_ok2_text);
        return view;
    }

    public void setOk2Text(String text) {
        ok2Text.setText(text);
    }

    public void setOkClickListener(View.OnClickListener listener) {
        setOkListener(listener);
    }

    public void setOk2ClickListener(View.OnClickListener listener) {
        ok2Text.setOnClickListener(listener);
    }

    public static void hideKeyboard(Dialog dialog) {
        View focus = dialog.getCurrentFocus();
        if (focus == null) {
            // With no focused view, the decor view's window token is used instead, which works
            // just as well for hiding the keyboard.
            focus = dialog.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
