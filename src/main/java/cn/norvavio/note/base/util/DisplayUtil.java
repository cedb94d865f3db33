/*
 * Static helpers over Resources, WindowManager, Window and the decor view. getScreenWidth and
 * getScreenHeight measure the default display, while getDisplayWidth and getDisplayHeight read the
 * context's resource DisplayMetrics. The window helpers change flag bits by read-modify-write, so
 * other bits survive. Soft-input calls are forwarded to SoftKeyboardUtil. Nothing is cached, so
 * each call reflects the current configuration.
 */
package cn.norvavio.note.base.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen size, density, window and soft-input helpers.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float getDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 2.625 is 7.875, plus 0.5
        // gives 8.375, which becomes 8 rather than 7.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    /**
     * Width of the default display in pixels.
     */
    public static int getScreenWidth(Context context) {
        return ScreenUtil.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Reads the default display rather than the context's resources, so in a split window the
        // result can differ from getDisplayHeight.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Width of the area the app's resources are laid out in (the window in multi-window mode).
     */
    public static int getDisplayWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name; getIdentifier gives 0 for a
        // missing resource, and the height is then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A device whose shorter side is at least 600 dp counts as a pad.
     */
    public static boolean isPad(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        return !isPad(context);
    }

    public static boolean isLargeScreen(Context context) {
        // The mask isolates the size bits, and the size constants rise from small to xlarge, so >=
        // LARGE also takes in xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isInMultiWindow(Context context) {
        // isInMultiWindowMode exists from API 24; the version test comes first, so older devices
        // never reach the call. Contexts that are not activities give false.
        return Build.VERSION.SDK_INT >= 24 && context instanceof Activity
                && ((Activity) context).isInMultiWindowMode();
    }

    /**
     * True when the context is an activity whose window hides the status bar.
     */
    public static boolean isFullScreen(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Window window = ((Activity) context).getWindow();
        // Only the FLAG_FULLSCREEN bit of the window attributes is tested; a status bar hidden
        // through system UI visibility flags still reads false.
        return window != null
                && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * An activity that draws over the whole display (no status bar) can place popups anywhere on
     * it, not only in its visible frame.
     */
    public static boolean shouldUseFullDisplay(Context context) {
        return isFullScreen(context);
    }

    public static void hideSoftInput(View view) {
        SoftKeyboardUtil.hideSoftKeyboard(view);
    }

    public static void showSoftInput(View view) {
        SoftKeyboardUtil.showSoftKeyboard(view);
    }

    /**
     * Restarts the input connection of the view, so the input method takes it up again.
     */
    public static void resetSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = SoftKeyboardUtil.getInputMethodManager(view.getContext());
        if (imm != null) {
            imm.restartInput(view);
        }
    }

    /**
     * Dialog windows are set up (no title bar) on every version this app runs on.
     */
    public static boolean needsWindowSetup() {
        return true;
    }

    public static void setupWindow(Window window, ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.hide();
        }
        // requestFeature works only before the window's content is set; after that the platform
        // throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Sets or clears the light status bar flag (dark icons), from API 23.
     */
    public static void setLightStatusBar(Window window, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = window.getDecorView();
        // The flags are read first and only the light-status-bar bit is changed, so other
        // visibility bits on the decor survive.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Lets the content draw behind the status bar, whose colour then comes from the window.
     */
    public static void setStatusBarOverlay(Window window, boolean overlay) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (overlay) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // LAYOUT_FULLSCREEN places the content under the status bar, and LAYOUT_STABLE keeps
            // the insets reported to the content fixed.
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Makes the view take the system window insets as padding, so an overlay added over content
     * drawn behind the status bar keeps its own content below it.
     */
    public static void fitToView(View view) {
        view.setFitsSystemWindows(true);
        // Insets reach the padding only if no ancestor has consumed them; requestApplyInsets
        // dispatches them again, so the new setting takes effect at once.
        view.requestApplyInsets();
    }

    /**
     * The soft keyboard counts as shown when the visible frame of the view's window is more than
     * 100 dp shorter than the view's root.
     */
    public static boolean isKeyboardShown(View view, Activity activity) {
        android.graphics.Rect frame = new android.graphics.Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // Height missing from the visible frame: a 2000 px root with a 1200 px frame gives 800 px.
        // That is above 100 dp, which is 263 px at density 2.625, so the keyboard counts as shown.
        int hidden = view.getRootView().getHeight() - frame.height();
        return hidden > dpToPx(activity, 100);
    }

    /**
     * Whether the window draws its content under a translucent status bar.
     */
    public static boolean isImmersiveStatusBar(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // Reads the platform's config_showNavigationBar flag by name; a missing resource (id 0)
        // gives false.
        return id > 0 && res.getBoolean(id);
    }
}
