/*
 * Static helpers that decide whether a content view should be wrapped in an InsetsFitLayout. The
 * decision depends on the ROM's MIUI version name and on whether a navigation bar is present.
 * Version names are read through SystemProperties. The navigation-bar flag reads false until
 * initHasNavBar has been called. getActionBarHeight and the V6 to V9 check keep their first result
 * in static fields for the rest of the process.
 */
package cn.norvavio.note.login.miui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import cn.norvavio.note.base.util.DisplayUtil;

public final class MiuiCompat {

    private MiuiCompat() {
    }


    /**
     * The value -1 means the height has not been computed yet, and any positive value is returned
     * without recomputing.
     */
    private static int actionBarHeight = -1;
    private static boolean hasNavBar;

    public static int getActionBarHeight(Context context) {
        if (actionBarHeight > 0) {
            return actionBarHeight;
        }
        int statusBarHeight = DisplayUtil.getStatusBarHeight(context);
        // Without a usable status bar height (0 or less), the code falls back to 25 density-scaled
        // units, so a density of 3.0 gives 75 px.
        if (statusBarHeight <= 0) {
            statusBarHeight = (int) (DisplayUtil
                    .getDensity(context) * 25.0F);
        }
        actionBarHeight = statusBarHeight;
        return actionBarHeight;
    }

    public static View wrapForFitSystemWindows(View originView) {
        View ret = originView;
        if (shouldFitSystemWindows()) {
            InsetsFitLayout wrapper = new InsetsFitLayout(originView.getContext());
            // The original view fills the wrapper, so the wrapper's inset padding is the only
            // layout change.
            wrapper.addView(originView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ret = wrapper;
        }
        return ret;
    }

    public static String getMiuiVersionName() {
        return SystemProperties.getSystemProperty("ro.miui.ui.version.name", null);
    }

    public static void initHasNavBar(Context context) {
        hasNavBar = DisplayUtil.hasNavigationBar(context);
    }

    /**
     * Stays null until isMiuiV6To9 computes it or the V5 branch of shouldFitSystemWindows sets it.
     */
    private static Boolean cachedMiuiV6 = null;

    public static boolean shouldFitSystemWindows() {
        if (isMiuiV5()) {
            return cachedMiuiV6 = Boolean.FALSE;
        } else {
            // When a navigation bar is present on this brand, fitting is turned off whatever the
            // API level or ROM version.
            if (hasNavBar && "amazon".equalsIgnoreCase(Build.BRAND)) {
                return false;
            }
            // Outside MIUI V5, fitting applies on API 19 or higher with a navigation bar, or on
            // MIUI V6 to V9 even without one.
            return isApi19WithNavBar() || isMiuiV6To9();
        }
    }

    /**
     * 是否api>=23并且有名虚拟按键，即底部的导航栏
     */
    public static boolean isApi23WithNavBar() {
        return Build.VERSION.SDK_INT >= 23 && hasNavBar;
    }

    /**
     * 是否api>=19并且有名虚拟按键，即底部的导航栏
     */
    public static boolean isApi19WithNavBar() {
        return Build.VERSION.SDK_INT >= 19 && hasNavBar;
    }

    /**
     * 是否是miui的V6\V7\V8\V9。
     */
    public static boolean isMiuiV6To9() {
        if (cachedMiuiV6 == null) {
            // Each comparison reads the property again, but the combined result is stored, so
            // later calls skip the reflection.
            cachedMiuiV6 = Boolean.valueOf("V6".equalsIgnoreCase(MiuiCompat.getMiuiVersionName())
                    || "V7".equalsIgnoreCase(MiuiCompat.getMiuiVersionName())
                    || "V8".equalsIgnoreCase(MiuiCompat.getMiuiVersionName())
                    || "V9".equalsIgnoreCase(MiuiCompat.getMiuiVersionName()));
        }
        return cachedMiuiV6.booleanValue();
    }

    public static boolean isMiuiV5() {
        return "V5".equalsIgnoreCase(MiuiCompat.getMiuiVersionName());
    }
}
