/*
 * Builds a themed alert-style dialog from an inflated phone or pad layout. The dialog has a title,
 * a scrolling text message or a custom view panel, and up to three buttons. The constructor
 * inflates the layout and caches its views. It can wrap the root in a KeyboardAwareLayout, and it
 * fixes the width from a dimension, shrunk to the screen's shorter side when needed. Setters fill
 * the sections and return the dialog for chaining. Every button click goes through one shared
 * listener that maps the clicked view to its stored DialogInterface listener. On show the buttons
 * are laid out, stacked vertically when a label is too wide, and dismiss is routed to the thread
 * that built the dialog.
 */
package cn.norvavio.note.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import androidx.cardview.widget.CardView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.ColorRes;
import cn.norvavio.note.base.DimenRes;
import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.LayoutRes;
import cn.norvavio.note.base.StyleRes;
import cn.norvavio.note.base.util.DisplayUtil;

public class CustomDialog extends ManagedDialog implements KeyboardAwareLayout.OnConfigurationChangedListener {
    /**
     * Shared by all three buttons. It identifies the button by comparing the clicked view with the
     * current button fields, so those fields must point at the buttons actually on screen.
     */
    private View.OnClickListener buttonClickListener;
    private boolean clearFocusOnDismiss;
    private View rootView;
    private Context context;
    private ViewGroup contentLayout;
    private ViewGroup customContainer;
    private ViewGroup customPanel;
    private TextView titleView;
    private View titleLayout;
    private View messageView;
    /**
     * Bound to the looper of the thread that runs the constructor; dismiss uses it to run the real
     * dismissal on that thread.
     */
    private final Handler handler;
    private boolean isPad;
    /**
     * Set only when the constructor wraps the root in containerLayout; containerLayout is never
     * created otherwise.
     */
    private boolean wrapInContainer;
    /**
     * When true, updateButtonLayout stacks the buttons whatever their label widths.
     */
    private boolean forceVerticalButtons;

    /**
     * Chosen in setSectionVisibility: modal keeps outside touches from cancelling, and
     * modeless_dismiss lets them cancel the dialog.
     */
    public enum TouchType {
        modal,
        modeless_dismiss
    }

    private DialogInterface.OnClickListener neutralListener;
    private ViewGroup bottomLayout;
    private Button neutralButton;
    private ScrollView messageScrollView;
    private View cardContent;
    /**
     * Defaults to true; read by the shared button listener before it calls the button's own
     * listener.
     */
    private boolean dismissOnButtonClick;
    private boolean containerAttached;
    /**
     * Width limit in dp for a button label when one or two buttons show; scaled down in the
     * constructor on narrow screens.
     */
    private int buttonWidthSingle;
    private Button positiveButton;
    private Button negativeButton;
    private KeyboardAwareLayout containerLayout;
    private LayoutInflater inflater;
    /**
     * The same label limit in dp, used when all three buttons show.
     */
    private int buttonWidthTriple;
    /**
     * Color resource id kept so show can reapply the positive color through ITheme; 0 means none
     * was given.
     */
    private int positiveTextColor;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;
    /**
     * Created lazily by setMessageText and reused on later calls.
     */
    private TextView defaultMessageView;

    /**
     * Every constructor funnels into the five-argument one, defaulting to the Custom_Dialog style,
     * no container and setWidth true.
     */
    public CustomDialog(Context context) {
        this(context, getDefaultTheme(context));
    }

    public CustomDialog(Context context, int themeResId) {
        this(context, themeResId, false);
    }

    public CustomDialog(Context context, int themeResId, boolean wrapInContainer) {
        this(context, null, themeResId, wrapInContainer);
    }

    public CustomDialog(Context context, View messageView) {
        this(context, messageView, getDefaultTheme(context));
    }

    public CustomDialog(Context context, View messageView, int themeResId) {
        this(context, messageView, themeResId, false);
    }

    public CustomDialog(Context context, View messageView, boolean wrapInContainer) {
        this(context, messageView, getDefaultTheme(context), wrapInContainer);
    }

    public CustomDialog(Context context, boolean wrapInContainer) {
        this(context, getDefaultTheme(context), wrapInContainer);
    }

    public CustomDialog(Context context, View messageView, int themeResId, boolean wrapInContainer) {
        this(context, messageView, themeResId, wrapInContainer, true);
    }

    /**
     * setWidth false lets a pad layout keep its inflated width; on phones the width is always set.
     */
    public CustomDialog(Context context, View messageView, int themeResId, boolean wrapInContainer, boolean setWidth) {
        super(context, themeResId);
        this.buttonWidthSingle = 140;
        this.buttonWidthTriple = 90;
        this.buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal is requested before the listener runs. With dismissOnButtonClick false
                // the dialog stays open and only the listener runs.
                if (CustomDialog.this.dismissOnButtonClick) {
                    CustomDialog.this.dismiss();
                }
                if (view == CustomDialog.this.positiveButton && CustomDialog.this.positiveListener != null) {
                    // The which values -1, -2 and -3 are DialogInterface.BUTTON_POSITIVE,
                    // BUTTON_NEGATIVE and BUTTON_NEUTRAL.
                    CustomDialog.this.positiveListener.onClick(CustomDialog.this, -1);
                } else if (view == CustomDialog.this.negativeButton && CustomDialog.this.negativeListener != null) {
                    CustomDialog.this.negativeListener.onClick(CustomDialog.this, -2);
                } else if (view == CustomDialog.this.neutralButton && CustomDialog.this.neutralListener != null) {
                    CustomDialog.this.neutralListener.onClick(CustomDialog.this, -3);
                }
            }
        };
        this.dismissOnButtonClick = true;
        this.clearFocusOnDismiss = true;
        this.handler = new Handler();
        this.forceVerticalButtons = false;
        setupDialogWindow((Dialog)this);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Pad and phone differ in layout, in the fullscreen window flags and in whether setWidth
        // can skip the width.
        this.isPad = DisplayUtil.isPad(this.context);
        if (this.isPad) {
            this.rootView = this.inflater.inflate(LayoutRes.pad_public_custom_dialog, null);
            if (DisplayUtil.isFullScreen(this.context)) {
                // 1024 is FLAG_FULLSCREEN and 67108864 is FLAG_TRANSLUCENT_STATUS. setFlags writes
                // only the bits in its mask, 256 (FLAG_LAYOUT_IN_SCREEN), so that flag ends
                // cleared and 65536 (FLAG_LAYOUT_INSET_DECOR) is left as it was.
                this.getWindow().addFlags(1024);
                this.getWindow().setFlags(65536, 256);
                this.getWindow().clearFlags(67108864);
            }
        } else {
            this.rootView = this.inflater.inflate(LayoutRes.phone_public_custom_dialog, null);
        }
        this.rootView.findViewById(IdRes.dialog_background);
        CardView cardView = (CardView)this.rootView.findViewById(IdRes.dialog_cardview);
        this.titleLayout = this.rootView.findViewById(IdRes.custom_dialog_title);
        this.titleView = (TextView)this.rootView.findViewById(IdRes.dialog_title);
        this.messageScrollView = (ScrollView)this.rootView.findViewById(IdRes.dialog_scrollview);
        this.contentLayout = (ViewGroup)this.rootView.findViewById(IdRes.dialog_content_layout);
        this.customPanel = (ViewGroup)this.rootView.findViewById(IdRes.customPanel);
        this.cardContent = this.rootView.findViewById(IdRes.custom_dialog_cardcontent);
        this.customContainer = (ViewGroup)this.rootView.findViewById(IdRes.custom);
        this.bottomLayout = (ViewGroup)this.rootView.findViewById(IdRes.dialog_bottom_layout);
        // The buttons are looked up inside bottomLayout; updateButtonLayout may later replace them
        // with new ones from an inflated vertical layout.
        this.positiveButton = (Button)this.bottomLayout.findViewById(IdRes.dialog_button_positive);
        this.negativeButton = (Button)this.bottomLayout.findViewById(IdRes.dialog_button_negative);
        this.neutralButton = (Button)this.bottomLayout.findViewById(IdRes.dialog_button_neutral);
        // Runs after every lookup because setMessageView writes to the scroll view, the content
        // layout and the custom panel; a null view leaves the inflated defaults.
        this.setMessageView(messageView);
        View dialogContent;
        // The KeyboardAwareLayout fills the window and centres the card; it reports size changes
        // only after show registers the dialog as its listener.
        if (wrapInContainer) {
            this.wrapInContainer = wrapInContainer;
            this.containerAttached = wrapInContainer;
            this.containerLayout = new KeyboardAwareLayout(this.context);
            this.containerLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            this.containerLayout.setGravity(Gravity.CENTER);
            this.containerLayout.addView(this.rootView);
            dialogContent = this.containerLayout;
        } else {
            dialogContent = this.rootView;
        }
        super.setContentView(dialogContent);
        this.setCanceledOnTouchOutside(false);
        ((CustomDialogParentLayout)this.rootView).setLimitHeight(true);
        int defaultDialogWidth = (int)context.getResources().getDimension(this.isPad ? DimenRes.pad_public_dialog_width : DimenRes.phone_public_dialog_width);
        // Uses the shorter screen side so the width fits in either orientation.
        float screenWidth = Math.min((float)DisplayUtil.getScreenWidth(context), (float)DisplayUtil.getScreenHeight(context));
        // Shrink the dialog and the button width limits on screens narrower than the default width
        if ((float)defaultDialogWidth > screenWidth) {
            // Example: a 400px default width on a 320px short side gives scale 0.8, so the limits
            // become 112 and 72 dp and the width 320px.
            float scale = screenWidth / (float)defaultDialogWidth;
            this.buttonWidthSingle = (int)(this.buttonWidthSingle * scale);
            this.buttonWidthTriple = (int)(this.buttonWidthTriple * scale);
            defaultDialogWidth = (int)screenWidth;
        }
        // Phones always get the computed width; pads get it only when setWidth is true.
        if (!this.isPad || setWidth) {
            this.rootView.getLayoutParams().width = defaultDialogWidth;
        }
    }

    /**
     * Returns the unpadded pixel width of the label drawn in the button's own paint, or 0 for a
     * null or gone button so it cannot force stacking.
     */
    private int measureButtonTextWidth(Button button) {
        if (button == null || button.getVisibility() == View.GONE) {
            return 0;
        }
        CharSequence text = button.getText();
        return (int)((float)Layout.getDesiredWidth(text.toString(), 0, text.length(), button.getPaint()));
    }

    /**
     * Copies visibility, enabled state, text, text colors and tag from a button about to be
     * discarded onto its replacement in parent, and attaches the shared click listener. An empty
     * text is not copied, so the replacement keeps its own text.
     */
    private Button reattachButton(ViewGroup parent, Button oldButton, int buttonId) {
        ColorStateList textColor = null;
        Object tag = null;
        String text = null;
        boolean enabled = oldButton.isEnabled();
        // -1 marks that no visibility was captured, so the replacement keeps its inflated
        // visibility.
        int visibility = -1;
        if (oldButton != null) {
            visibility = oldButton.getVisibility();
            text = oldButton.getText().toString();
            textColor = oldButton.getTextColors();
            tag = oldButton.getTag();
        }
        Button newButton = (Button)parent.findViewById(buttonId);
        newButton.setOnClickListener(this.buttonClickListener);
        if (visibility >= 0) {
            newButton.setVisibility(visibility);
        }
        newButton.setEnabled(enabled);
        if (!TextUtils.isEmpty(text)) {
            newButton.setText(text);
        }
        if (textColor != null) {
            newButton.setTextColor(textColor);
        }
        if (tag != null) {
            newButton.setTag(tag);
        }
        return newButton;
    }

    /**
     * Any exception from the window setup is swallowed, so construction continues regardless.
     */
    public static void setupDialogWindow(Dialog dialog) {
        try {
            if (DisplayUtil.needsWindowSetup()) {
                DisplayUtil.setupWindow(dialog.getWindow(), dialog.getActionBar());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posting with a delay lets the view settle in its window before the keyboard is shown and
     * focus is requested; a null view does nothing.
     */
    private static void focusViewDelayed(final View view, int delayMillis) {
        if (view == null) {
            return;
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayUtil.showSoftInput(view);
                view.requestFocus();
            }
        }, (long)delayMillis);
    }

    /**
     * The fields must be reassigned because the shared click listener and every setter act on
     * them, and the old buttons left with the previous bottom layout.
     */
    private void relocateButtons(ViewGroup parent) {
        this.positiveButton = this.reattachButton(parent, this.positiveButton, IdRes.dialog_button_positive);
        this.negativeButton = this.reattachButton(parent, this.negativeButton, IdRes.dialog_button_negative);
        this.neutralButton = this.reattachButton(parent, this.neutralButton, IdRes.dialog_button_neutral);
    }

    public static boolean isPadOrPortrait(Context context) {
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        return DisplayUtil.isPad(context) || DisplayUtil.isPhone(context) && context.getResources().getConfiguration().orientation == 1;
    }

    /**
     * The context is not used; every caller gets the Custom_Dialog style.
     */
    protected static int getDefaultTheme(Context context) {
        return StyleRes.Custom_Dialog;
    }

    public static boolean isPhonePortrait(Context context) {
        return DisplayUtil.isPhone(context) && context.getResources().getConfiguration().orientation == 1;
    }

    /**
     * Exceptions thrown by the inherited dismissal are swallowed.
     */
    private void dismissSafely() {
        try {
            super.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * textColor is a color resource id, or 0 for none; the text comes from a string resource.
     */
    public CustomDialog setPositiveButtonById(int messageId, int textColor, DialogInterface.OnClickListener listener) {
        this.setPositiveButton(this.context.getString(messageId), textColor, listener);
        return this;
    }

    public CustomDialog setNegativeButtonById(int messageId, DialogInterface.OnClickListener listener) {
        // Passes 0 so the inflated text color is kept.
        this.setNegativeButton(this.context.getString(messageId), 0, listener);
        return this;
    }

    /**
     * A TextView goes into the scrolling content area with the dialog's message size and gray
     * color, replacing any earlier message, and the custom panel is hidden. Any other view
     * replaces the custom panel's contents and hides the scroll area. A null view changes no
     * layout and only clears messageView.
     */
    public CustomDialog setMessageView(View view) {
        this.messageView = view;
        if (this.messageView != null) {
            if (this.messageView instanceof TextView) {
                ((TextView)this.messageView).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(DimenRes.phone_public_dialog_message_fontsize));
                ((TextView)this.messageView).setTextColor(this.context.getResources().getColor(ColorRes.phone_public_dialog_gray_text_color));
                this.messageScrollView.setVisibility(View.VISIBLE);
                this.messageView.requestLayout();
                this.contentLayout.removeAllViews();
                this.contentLayout.addView(this.messageView);
                this.customPanel.setVisibility(View.GONE);
            } else {
                this.customPanel.setVisibility(View.VISIBLE);
                this.messageScrollView.setVisibility(View.GONE);
                this.customContainer.removeAllViews();
                this.customContainer.addView(view);
                if (this.contentLayout.getChildCount() <= 0) {
                    this.messageScrollView.setVisibility(View.GONE);
                }
            }
        }
        return this;
    }

    /**
     * Unlike setMessageView, neither branch clears earlier children, so each call adds one more.
     * The view must not already have a parent, and layoutParams must be non-null for a
     * non-TextView.
     */
    public CustomDialog setMessageViewWithParams(View view, ViewGroup.LayoutParams layoutParams) {
        this.messageView = view;
        if (this.messageView != null) {
            if (this.messageView instanceof TextView) {
                this.messageScrollView.setVisibility(View.VISIBLE);
                ((TextView)this.messageView).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(DimenRes.phone_public_dialog_message_fontsize));
                ((TextView)this.messageView).setTextColor(this.context.getResources().getColor(ColorRes.phone_public_dialog_gray_text_color));
                this.messageView.requestLayout();
                this.contentLayout.addView(this.messageView);
            } else {
                this.customPanel.setVisibility(View.VISIBLE);
                // A WRAP_CONTENT (-2) width also makes the panel and its container wrap, so the
                // card can shrink to the view.
                if (layoutParams.width == -2) {
                    this.customPanel.getLayoutParams().width = -2;
                    this.customContainer.getLayoutParams().width = -2;
                }
                this.customContainer.addView(view, layoutParams);
                if (this.contentLayout.getChildCount() <= 0) {
                    this.messageScrollView.setVisibility(View.GONE);
                }
            }
        }
        return this;
    }

    public CustomDialog setTitleText(String title) {
        this.setTitleTextWithGravity(title, Gravity.LEFT);
        return this;
    }

    /**
     * gravity is applied only when the TextView is first created; later calls change the text but
     * keep the first gravity.
     */
    public CustomDialog setMessageText(String text, int gravity) {
        if (this.defaultMessageView == null) {
            this.defaultMessageView = new TextView(this.context);
            this.defaultMessageView.setGravity(gravity);
        }
        this.defaultMessageView.setText(text);
        this.setMessageView(this.defaultMessageView);
        return this;
    }

    public CustomDialog setNegativeButton(String text, int textColor, DialogInterface.OnClickListener listener) {
        this.negativeButton.setText(text);
        // 0 keeps the current color; otherwise textColor is a color resource id.
        if (textColor != 0) {
            this.negativeButton.setTextColor(this.context.getResources().getColor(textColor));
        }
        this.negativeListener = listener;
        this.negativeButton.setOnClickListener(this.buttonClickListener);
        // Showing any button also shows the bottom bar, which resetContent hides again.
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.negativeButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Called by the KeyboardAwareLayout once show has registered this dialog; it reads
     * containerLayout, so it relies on the dialog having been built with wrapInContainer.
     */
    @Override
    public void onConfigurationChanged2() {
        // Re-show the soft keyboard on the focused view when it has been hidden in phone portrait mode
        if (this.isShowing() && !this.containerLayout.isKeyboardVisible() && isPhonePortrait(this.context)) {
            View focused = this.getCurrentFocus();
            if (focused == null) {
                return;
            }
            DisplayUtil.resetSoftInput(focused);
            // The soft input is reset first and then shown again on the same view after 100 ms.
            focusViewDelayed(focused, 100);
        }
    }

    public void setDismissOnButtonClick(boolean dismiss) {
        this.dismissOnButtonClick = dismiss;
    }

    /**
     * Also sets whether an outside touch cancels; the window attributes are read and written back
     * without changes.
     */
    public void setSectionVisibility(boolean title, boolean bottom, TouchType type) {
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        this.titleLayout.setVisibility(title ? View.VISIBLE : View.GONE);
        this.bottomLayout.setVisibility(bottom ? View.VISIBLE : View.GONE);
        switch (type) {
            case modeless_dismiss:
                this.setCanceledOnTouchOutside(true);
                break;
            case modal:
                this.setCanceledOnTouchOutside(false);
            default:
                break;
        }
        window.setAttributes(params);
    }

    public CustomDialog setTitleTextWithGravity(String title, int gravity) {
        this.titleView.setText(title);
        this.titleView.setGravity(gravity);
        this.titleLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog setPositiveButton(String text, int textColor, DialogInterface.OnClickListener listener) {
        this.positiveButton.setText(text);
        // The id is stored because show reapplies it through ITheme, which overrides the color set
        // just below.
        this.positiveTextColor = textColor;
        if (textColor != 0) {
            this.positiveButton.setTextColor(this.context.getResources().getColor(textColor));
        }
        this.positiveButton.setOnClickListener(this.buttonClickListener);
        this.positiveListener = listener;
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.positiveButton.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog setMessageRes(int messageId) {
        this.setMessageText(this.context.getResources().getString(messageId), Gravity.LEFT);
        return this;
    }

    /**
     * Leaves the title as it is; a message or buttons must be set again before showing.
     */
    public void resetContent() {
        this.contentLayout.removeAllViews();
        this.customContainer.removeAllViews();
        this.positiveButton.setVisibility(View.GONE);
        this.neutralButton.setVisibility(View.GONE);
        this.negativeButton.setVisibility(View.GONE);
        this.bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Detaches the size listener only while showing, and exceptions from the inherited cancel are
     * swallowed as in dismissSafely.
     */
    @Override
    public void cancel() {
        if (this.wrapInContainer && this.isShowing()) {
            this.containerLayout.setOnSizeChangedListener(null);
        }
        if (!this.clearFocusOnDismiss) {
            DisplayUtil.hideSoftInput(this.getCurrentFocus());
        }
        try {
            super.cancel();
        } catch (Exception ignored) {
        }
    }

    public CustomDialog setTitleRes(int titleId) {
        this.setTitleTextWithGravity(this.context.getString(titleId), Gravity.LEFT);
        return this;
    }

    /**
     * Counts the visible buttons and then picks a layout. It stacks them if forced, or if two or
     * more show and any label is wider than the limit. When exactly one shows, it becomes a
     * full-width button; otherwise the inflated horizontal row stays. Example: at density 2 the
     * limit is 280px with two buttons and 180px with three.
     */
    public void updateButtonLayout() {
        boolean forceVertical = false;
        // The count starts at 1 when the negative button is visible.
        boolean vertical = this.negativeButton != null && this.negativeButton.getVisibility() == View.VISIBLE;
        int buttonNumber = vertical ? 1 : 0;
        if (this.positiveButton != null && this.positiveButton.getVisibility() == View.VISIBLE) {
            ++buttonNumber;
        }
        if (this.neutralButton != null && this.neutralButton.getVisibility() == View.VISIBLE) {
            ++buttonNumber;
        }
        int singleButtonWidth = this.buttonWidthSingle;
        int tripleButtonWidth = this.buttonWidthTriple;
        float singleButtonPx = (float)singleButtonWidth * DisplayUtil.getDensity(this.context);
        if (buttonNumber == 3) {
            singleButtonPx = (float)tripleButtonWidth * DisplayUtil.getDensity(this.context);
        }
        // Stack the buttons vertically when any label is too wide for a horizontal row
        if (this.forceVerticalButtons) {
            forceVertical = this.forceVerticalButtons;
        } else if (buttonNumber > 1) {
            // Gone buttons measure 0, so only visible labels can trigger stacking.
            forceVertical = this.measureButtonTextWidth(this.negativeButton) > singleButtonPx || this.measureButtonTextWidth(this.positiveButton) > singleButtonPx || this.measureButtonTextWidth(this.neutralButton) > singleButtonPx;
        }
        if (forceVertical) {
            // The old Button objects still hold their state after removal, so relocateButtons can
            // copy it onto the freshly inflated ones.
            this.bottomLayout.removeAllViews();
            this.inflater.inflate(LayoutRes.phone_public_custom_dialog_bottom_layout_vertical, this.bottomLayout);
            this.relocateButtons(this.bottomLayout);
        } else if (buttonNumber == 1) {
            Button targetButton = null;
            if (this.negativeButton != null && this.negativeButton.getVisibility() == View.VISIBLE) {
                targetButton = this.negativeButton;
            } else if (this.positiveButton != null && this.positiveButton.getVisibility() == View.VISIBLE) {
                targetButton = this.positiveButton;
            } else if (this.neutralButton != null && this.neutralButton.getVisibility() == View.VISIBLE) {
                targetButton = this.neutralButton;
            }
            if (targetButton != null) {
                // -1 is MATCH_PARENT; the positive button sits inside its own FrameLayout, which
                // must be widened too.
                targetButton.getLayoutParams().width = -1;
                targetButton.setGravity(Gravity.CENTER);
                if (targetButton == this.positiveButton) {
                    FrameLayout buttonFrameLayout = (FrameLayout)this.bottomLayout.findViewById(IdRes.dialog_button_positive_layout);
                    buttonFrameLayout.getLayoutParams().width = -1;
                }
            }
        }
    }

    /**
     * Detaches the size listener only if show attached it. The real dismissal runs at once on the
     * handler's thread, or is posted there from any other thread.
     */
    @Override
    public void dismiss() {
        if (this.wrapInContainer && this.containerAttached && this.isShowing()) {
            this.containerLayout.setOnSizeChangedListener(null);
        }
        if (!this.clearFocusOnDismiss) {
            DisplayUtil.hideSoftInput(this.getCurrentFocus());
        }
        if (Looper.myLooper() == this.handler.getLooper()) {
            this.dismissSafely();
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomDialog.this.dismissSafely();
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Returning false without calling super stops the dialog from handling keyboard shortcuts.
        return false;
    }

    public Button getPositiveButton() {
        return this.positiveButton;
    }

    /**
     * Keeps the left, top and right padding and zeroes only the bottom.
     */
    public void clearCardBottomPadding() {
        this.cardContent.setPadding(this.cardContent.getPaddingLeft(), this.cardContent.getPaddingTop(), this.cardContent.getPaddingRight(), 0);
    }

    public void clearCardPadding() {
        this.cardContent.setPadding(0, 0, 0, 0);
    }

    public CustomDialog clearPanelPadding() {
        this.customPanel.setPadding(0, 0, 0, 0);
        return this;
    }

    /**
     * Returning false means the search key starts no search from this dialog.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * The positive color is reapplied through ITheme before showing. If super.show throws, the
     * method returns without attaching the size listener or laying out the buttons.
     */
    @Override
    public void show() {
        if (this.positiveTextColor != 0) {
            this.positiveButton.setTextColor(ITheme.getColor(this.positiveTextColor, ITheme.FillingColor.nine));
        }
        try {
            super.show();
        } catch (Exception exception) {
            return;
        }
        if (this.wrapInContainer && this.containerAttached) {
            this.containerLayout.setOnSizeChangedListener(this);
            // Only on pads or phones in portrait is the focused view given the keyboard, after 300
            // ms.
            if (isPadOrPortrait(this.context)) {
                focusViewDelayed(this.getCurrentFocus(), 300);
            }
        }
        // Runs after showing so that labels and visibility set before show are what gets measured.
        this.updateButtonLayout();
    }
}
