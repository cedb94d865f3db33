/*
 * Base screen that keeps the status bar in step with the theme, reacts to a not-logged-in
 * broadcast with a dialog, records the last resumed screen and starts one queued screen. onCreate
 * styles the status bar and registers themeListener with ITheme, and onDestroy removes it again.
 * The login receiver is registered in onResume and unregistered in onPause, so only the resumed
 * screen shows the dialog. onResume also stores this screen's component name and then launches any
 * class name queued through setPendingClassName.
 */
package cn.norvavio.note.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.passcode.PasscodeBaseActivity;
import cn.norvavio.note.base.util.ActivityStarter;
import cn.norvavio.note.base.util.DisplayUtil;

import com.velberia.support.stat.StatAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;


public class BaseActivity extends PasscodeBaseActivity {
    /**
     * Built on the first showNotLoginDialog call and reused afterwards, so repeated broadcasts
     * show the same dialog rather than stacking new ones.
     */
    private CustomDialog notLoginDialog;
    /**
     * Static and shared by every BaseActivity: set in onResume and cleared in onDestroy only when
     * it still equals the destroyed screen, so a newer screen's value survives an older screen
     * being destroyed.
     */
    private static ComponentName lastComponentName;

    /**
     * Added to ITheme in onCreate and removed in onDestroy; it restyles the status bar first, then
     * lets the subclass react.
     */
    private ITheme.ThemeListener themeListener = new ITheme.ThemeListener() {
        @Override
        public void onChanged() {
            applyStatusBarStyle();
            onThemeChanged();
        }
    };

    /**
     * Reads a flag constant by reflection from a vendor LayoutParams class and calls the window's
     * setExtraFlags(value, mask). Returns true only when every reflective step succeeds, and false
     * for a null window or any exception, such as the class being absent.
     */
    public static boolean setMiuiDarkStatusBar(Window window,boolean dark){
        boolean result = false;
        if(window!=null){
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags",int.class,int.class);
                // The mask is the flag itself, so passing the flag as the value sets it and
                // passing 0 clears it, leaving the other extra flags unchanged.
                if(dark){
                    extraFlagField.invoke(window,darkModeFlag,darkModeFlag);//状态栏黑色字体
                }else{
                    extraFlagField.invoke(window,0,darkModeFlag);//清除黑色字体
                }
                result=true;
            }catch (Exception e){

            }
        }
        return result;
    }

    public static ComponentName getLastComponentName() {
        return lastComponentName;
    }

    public interface MultiWindowListener {
        void onModeChanged(boolean isInMultiWindowMode);
    }

    /**
     * Any action other than the not-logged-in one is ignored.
     */
    private BroadcastReceiver userNotLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "cn.norvavio.note.noteservice.broadcast.USER_NOT_LOGIN")) {
                onUserNotLogin();
            }
        }
    };

    private List<MultiWindowListener> multiWindowListeners = new ArrayList<MultiWindowListener>();

    /**
     * NEW_TASK with CLEAR_TASK throws away the current task, so Back from the login screen cannot
     * return to the screens behind it; the "type" extra carries why login was opened.
     */
    private void startLoginActivity() {
        Intent loginIntent = new Intent();
        loginIntent.setClassName(this, "cn.norvavio.note.login.LoginActivity");
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.putExtra("type", "LOGIN_TYPE_USER_NOT_LOGIN");
        startActivity(loginIntent);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP finishes the screens above an existing main screen and reuses that
     * instance instead of creating another.
     */
    private void startMainActivity() {
        Intent mainIntent = new Intent();
        mainIntent.setClassName(this, "cn.norvavio.note.main.MainActivity");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
    }

    private void requestAuth(final Callback<Boolean> callback) {
        NoteDirProvider.checkAuth(this, callback);
    }

    /**
     * Static, so any code can queue a screen before the next BaseActivity resumes;
     * launchPendingActivity consumes it.
     */
    private static String pendingClassName = null;

    public final static void setPendingClassName(String className) {
        pendingClassName = className;
    }

    /**
     * Starts the queued class if one is set, then clears it in every case, so a queued screen
     * launches at most once.
     */
    private static final void launchPendingActivity(Activity context) {
        if (pendingClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(context, pendingClassName);
            context.startActivity(intent);
        }
        pendingClassName = null;
    }

    /**
     * Subclasses return false to keep themselves out of lastComponentName.
     */
    protected boolean isTrackingComponent() {
        return true;
    }

    protected void onThemeChanged() {
    }

    /**
     * Hooks for the note screens: a note opened by id, an outside launch, releasing what a screen
     * holds. Nothing to do at this level.
     */
    protected void onRelatedNoteOpened() {
    }

    protected void prepareExternalLaunch() {
    }

    public void releaseResources() {
    }

    protected void onUserNotLogin() {
        showNotLoginDialog();
    }

    /**
     * Takes the vendor flag path when Build.MANUFACTURER matches the checked string; otherwise it
     * ORs in or masks out LIGHT_STATUS_BAR, leaving the other system UI bits as they were.
     */
    private void setStatusBarDarkIcons(boolean dark) {
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            setMiuiDarkStatusBar(getWindow(), dark);
        } else {
            View decor = getWindow().getDecorView();
            int flag = decor.getSystemUiVisibility();
            if (dark) {
                flag = flag | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flag = flag & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flag);
        }
    }

    /**
     * Does nothing while isOverlayShown() is true. Icon colour is only set from API 23 (M),
     * because LIGHT_STATUS_BAR exists only from that level.
     */
    private void applyStatusBarStyle() {
        if(isOverlayShown()) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        this.getWindow().setStatusBarColor(getStatusBarColor());
        if(sdk >= Build.VERSION_CODES.M) {
            setStatusBarDarkIcons(ITheme.useDarkStatusBarIcons());
        }
    }

    /**
     * From M the bar stays transparent because its icons can be darkened instead. Below M the
     * icons stay light, so a black tint at alpha 25 of 255, about 10%, keeps them readable.
     * Example: API 22 with a dark-icon theme gives argb(25, 0, 0, 0).
     */
    @Override
    protected int getStatusBarColor() {
        int sdk = Build.VERSION.SDK_INT;
        if(sdk >= Build.VERSION_CODES.M) {
            return Color.TRANSPARENT;
        }
        if(ITheme.needsStatusBarShade()) {
            return Color.argb(25, 0, 0, 0);
        }
        if(ITheme.useDarkStatusBarIcons()) {
            return Color.argb(25, 0, 0, 0);
        }
        return Color.TRANSPARENT;
    }

    /**
     * A listener already in the list is ignored, so it receives one callback per mode change.
     */
    public void addMultiWindowListener(MultiWindowListener listener) {
        if (multiWindowListeners.contains(listener)) {
            return;
        }
        multiWindowListeners.add(listener);
    }

    public void removeMultiWindowListener(MultiWindowListener listener) {
        if (multiWindowListeners.contains(listener)) {
            multiWindowListeners.remove(listener);
        }
    }

    /**
     * All three exits go through requestAuth and navigate in its callback, whatever Boolean it
     * delivers: the positive button opens login, while the negative button and cancelling open the
     * main screen. Touching outside does not cancel the dialog, but the Back key does.
     */
    public void showNotLoginDialog() {
        if (notLoginDialog == null) {
            notLoginDialog = new CustomDialog(this);
            notLoginDialog.setTitle(getResources().getString(StringRes.public_user_not_login_dialog_title));
            notLoginDialog.setMessageRes(StringRes.public_user_not_login_dialog_message);
            notLoginDialog.setPositiveButtonById(StringRes.public_reLogin, ColorRes.dialog_item_important_background, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestAuth(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean value) {
                            startLoginActivity();
                        }
                    });
                }
            });
            notLoginDialog.setNegativeButtonById(StringRes.public_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestAuth(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean value) {
                            startMainActivity();
                        }
                    });
                }
            });
            notLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    requestAuth(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean value) {
                            startMainActivity();
                        }
                    });
                }
            });
            notLoginDialog.setCanceledOnTouchOutside(false);
            notLoginDialog.setCancelable(true);
        }
        notLoginDialog.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DisplayUtil.setLightStatusBar(this.getWindow(), true);
        DisplayUtil.setStatusBarOverlay(this.getWindow(), true);
        // Runs after the two DisplayUtil calls, so the colour and icon style chosen here are
        // applied last.
        applyStatusBarStyle();
        ITheme.addThemeListener(themeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same check as onResume, so only tracked screens ever clear the shared name.
        if (this.isTrackingComponent()) {
            ComponentName name = this.getComponentName();
            if (lastComponentName != null && lastComponentName.equals(name)) {
                lastComponentName = null;
            }
        }
        ITheme.removeThemeListener(themeListener);
    }

    @Override
    public void onMultiWindowModeChanged(boolean mode) {
        super.onMultiWindowModeChanged(mode);
        // The loop reads by index, so a listener removing itself does not throw. Any Throwable
        // ends the loop quietly, so the listeners after a failing one get no call for that change.
        try {
            for (int i = 0; i < multiWindowListeners.size(); i++) {
                multiWindowListeners.get(i).onModeChanged(mode);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause();
        // Pairs with the registration in onResume.
        ActivityStarter.unregisterReceiver(this, userNotLoginReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this.getClass().getName());
        if (this.isTrackingComponent()) {
            lastComponentName = this.getComponentName();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.norvavio.note.noteservice.broadcast.USER_NOT_LOGIN");
        ActivityStarter.registerReceiver(BaseActivity.this, userNotLoginReceiver, filter);
        // Runs after the receiver is registered, so the screen being left is already listening
        // when the queued screen starts.
        launchPendingActivity(this);
    }
}
