/*
 * Bottom-anchored action sheet with an OK and a Cancel label and an optional description above
 * them. The constructor sets a full-width, wrap-height, bottom-aligned transparent window, then
 * builds the content through the overridable createContentView and getLayoutResId. The content
 * slides up the first time the window gains focus after showing, and dismiss slides it back down
 * before the real dismissal; the animating flag links the two. Cancel dismisses the dialog, while
 * OK runs the listener set by setOkListener.
 */
package cn.norvavio.note.base.dialog;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import androidx.cardview.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.ColorRes;
import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.LayoutRes;

public class OkCancelDialog extends ManagedDialog {
    // Protected view references for subclass access
    protected TextView okText;
    protected CardView okLayout;
    protected TextView cancelText;
    // Click listeners
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private View.OnClickListener buttonListener;
    // Root content view
    private View contentView;
    // Set once the enter animation has run, cleared after the dialog is dismissed
    private boolean animating = false;

    public OkCancelDialog(Context context) {
        super(context);
        // Must be assigned before createContentView runs below, since that method attaches it to
        // both labels.
        this.buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == OkCancelDialog.this.okText && OkCancelDialog.this.okListener != null) {
                    OkCancelDialog.this.okListener.onClick(v);
                } else if (v == OkCancelDialog.this.cancelText && OkCancelDialog.this.cancelListener != null) {
                    OkCancelDialog.this.cancelListener.onClick(v);
                }
            }
        };
        // Apply window attributes: full width, wrap content, bottom gravity
        Window window = this.getWindow();
        // A window feature must be requested before any content is set, so this stays ahead of
        // setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        layoutParams.width = -1;
        layoutParams.height = -2;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);

        this.contentView = this.createContentView();
        this.setContentView(this.contentView);
        this.setCanceledOnTouchOutside(true);
    }

    public void setOkListener(View.OnClickListener listener) {
        this.okListener = listener;
    }

    /**
     * Shows the description text and its divider; hideMessage hides both again.
     */
    public void setDescription(String description) {
        TextView descriptionTextView = (TextView) this.findViewById(IdRes.dialog_description_text);
        descriptionTextView.setText(description);
        descriptionTextView.setVisibility(View.VISIBLE);
        this.findViewById(IdRes.dialog_description_divide).setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        this.findViewById(IdRes.dialog_description_text).setVisibility(View.GONE);
        this.findViewById(IdRes.dialog_description_divide).setVisibility(View.GONE);
    }

    public void setOkText(String okText) {
        this.okText.setText(okText);
    }

    /**
     * Runs from show, after the content exists; okLayout and the divider are null-checked, so a
     * subclass layout may omit them.
     */
    protected void applyThemeColors() {
        if (this.okLayout != null) {
            this.okLayout.setCardBackgroundColor(
                    ITheme.getColor(ColorRes.dialog_item_important_background, ITheme.FillingColor.nine));
        }
        View dividerView = this.findViewById(IdRes.dialog_description_divide);
        if (dividerView != null) {
            dividerView.setBackgroundColor(
                    ITheme.getColor(ColorRes.public_dialog_description_divide_color, ITheme.FillingColor.three));
        }
    }

    /**
     * A subclass can supply another layout through getLayoutResId; it must contain dialog_ok_text
     * and dialog_cancel_text, which are used without null checks.
     */
    protected View createContentView() {
        View view = LayoutInflater.from(this.getContext()).inflate(this.getLayoutResId(), null);
        this.okLayout = (CardView) view.findViewById(IdRes.ok_layout);
        this.okText = (TextView) view.findViewById(IdRes.dialog_ok_text);
        this.okText.setOnClickListener(this.buttonListener);
        CardView cancelLayout = (CardView) view.findViewById(IdRes.cancel_layout);
        this.cancelText = (TextView) view.findViewById(IdRes.dialog_cancel_text);
        this.cancelText.setOnClickListener(this.buttonListener);
        // Cancel is wired here to the animated dismiss, and no setter replaces it.
        this.cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OkCancelDialog.this.dismiss();
            }
        };
        return view;
    }

    /**
     * Slides the content down by its own height over 256 ms. It calls the inherited dismiss only
     * when that animation ends or is cancelled, then clears animating so the next show animates
     * again.
     */
    @Override
    public void dismiss() {
        this.contentView.animate().setDuration(256L);
        this.contentView.animate().translationY(this.contentView.getHeight());
        this.contentView.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                OkCancelDialog.super.dismiss();
                OkCancelDialog.this.animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                OkCancelDialog.super.dismiss();
                OkCancelDialog.this.animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    protected int getLayoutResId() {
        return LayoutRes.public_dialog_ok_cancel_layout;
    }

    public boolean isDescriptionVisible() {
        return this.findViewById(IdRes.dialog_description_text).getVisibility() == View.VISIBLE;
    }

    public void setDescriptionStyle() {
        // -65536 is opaque red and -1 opaque white in ARGB.
        this.okText.setTextColor(-65536);
        this.okLayout.setCardBackgroundColor(-1);
        TextView descriptionTextView = (TextView) this.findViewById(IdRes.dialog_description_text);
        descriptionTextView.setBackgroundColor(
                this.getContext().getResources().getColor(ColorRes.dialog_item_description_background_color));
        descriptionTextView.setTextColor(
                this.getContext().getResources().getColor(ColorRes.dialog_item_description_text_color));
        this.findViewById(IdRes.dialog_description_divide).setBackgroundColor(
                this.getContext().getResources().getColor(ColorRes.dialog_item_description_divide_color));
    }

    /**
     * Runs the enter animation once per showing: the content starts one measured height below and
     * slides to 0 over 256 ms. Focus gains while animating is set do nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (this.animating) {
                return;
            }
            this.animating = true;
            this.contentView.animate().setDuration(256L);
            // Clears the dismiss listener left on the shared animator, which would otherwise call
            // the real dismiss when the enter animation ends.
            this.contentView.animate().setListener(null);
            this.contentView.setTranslationY((float) this.contentView.getMeasuredHeight());
            this.contentView.animate().translationY(0.0F);
        }
    }

    @Override
    public void show() {
        // Theme colors are applied after super.show each time the dialog is shown.
        super.show();
        this.applyThemeColors();
    }
}
