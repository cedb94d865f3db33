/*
 * Runs one runtime-permission request inside its own Activity and reports the outcome through a
 * local broadcast. start() launches it with a permission and a check-first flag. onCreate folds
 * every storage permission into the write permission and, when permission_setting.json has an
 * entry for it, shows a title and description tip. onResume issues the request unless it is
 * already granted, a request is in flight or a dialog is open. onRequestPermissionsResult then
 * finishes, asks again, or shows a dialog leading to a retry or the app settings screen. finish()
 * broadcasts the final granted state to any PermissionListenerReceiver waiting for it.
 */
package cn.norvavio.note.base.util.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.util.ActivityStarter;
import cn.norvavio.note.base.util.ActivityUtil;
import cn.norvavio.note.base.util.AppLog;
import cn.norvavio.note.base.util.DeviceUtil;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.LayoutUtil;
import cn.norvavio.note.base.util.TitleBarKeeper;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import common.AllFilesGuide;
import common.DefaultAllFilesGuide;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import log.Logger;

import io.IoUtils;

public class PermissionHandleActivity extends Activity {

    private final String tag = "PermissionHandle";

    /**
     * When true, onResume finishes at once if the permission is already granted. When false, the
     * request is issued anyway, and the result callback then finishes because the permission is
     * granted.
     */
    private boolean checkFirst = true;
    /**
     * Set by openAllFilesSettings to the label of the dialog that opened the settings screen,
     * either "first_guide_result" or "second_guide_result".
     */
    private String guideSource = null;
    /**
     * Holds the normalised permission after onCreate, so every storage permission is seen here as
     * the write permission.
     */
    protected String permission = null;

    /**
     * Non-null from showDialog until its positive button is pressed. onResume checks it so that
     * coming back from a dialog does not stack a second request on top of it.
     */
    protected CustomDialog dialog = null;

    /**
     * True from requestPermission until onRequestPermissionsResult. onResume runs again when the
     * system permission dialog closes, and this flag stops it from asking a second time.
     */
    private boolean requesting = false;

    private boolean granted = false;

    /**
     * Set when the all-files settings screen is launched. The next onResume then rechecks
     * all-files access instead of running the normal request path.
     */
    private boolean openedAllFilesSettings = false;

    /**
     * Set when the first all-files guide is shown and cleared when the second dialog is shown.
     * After the user returns from settings a second time, checkAllFilesAndFinish therefore
     * finishes instead of looping.
     */
    private boolean allFilesGuideShown = false;

    /**
     * These stay null unless onCreate found a matching settings entry and inflated the layout;
     * updateTipLayout relies on that null check.
     */
    private LinearLayout tipLayout = null;
    private TextView descriptionView = null;
    private TextView titleView = null;

    private static class PermissionEntry {

        @Expose
        @SerializedName("title")
        String title;

        @Expose
        @SerializedName("description")
        String description;

        @Expose
        @SerializedName("permissions")
        List<String> permissions;

    }

    /**
     * Starts the handler for a single permission. It puts the extras that onCreate reads back as
     * KEY_PERMISSION and KEY_CHECK_FIRST.
     */
    public static void start(Context context, String str, boolean checkFirst) {
        Intent intent = new Intent();
        intent.setClass(context, PermissionHandleActivity.class);
        intent.putExtra("KEY_PERMISSION", str);
        intent.putExtra("KEY_CHECK_FIRST", checkFirst);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities sitting above an existing instance of this
        // screen.
        intent.addFlags(67108864);
        // Only a themed context such as an Activity can start an activity in its own task. Any
        // other context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof ContextThemeWrapper)) {
            intent.addFlags(268435456);
        }
        ActivityStarter.startActivity(context, intent);
    }

    /**
     * Every exit goes through here, so the listener hears the state at the moment of finishing,
     * not the raw grantResults. Broadcast errors are logged and finishing still goes ahead.
     */
    public void finish() {
        boolean isWriteStorage = PermissionManager.STORAGE_WRITE_PERMISSION.equals(this.permission);
        try {
            boolean isGranted;
            // With no permission, the result depends only on the API level. Below 23 permissions
            // are granted at install, so the answer is true; on 23 and above it is false.
            if (TextUtils.isEmpty(this.permission)) {
                if (Build.VERSION.SDK_INT < 23) {
                    isGranted = true;
                } else {
                    isGranted = false;
                }
            } else {
                isGranted = PermissionManager.isPermissionGranted(this, this.permission);
            }
            // The action and the "user.granted" extra must match what
            // PermissionManager.PermissionListenerReceiver filters for and reads.
            Intent intent = new Intent("cn.norvavio.permission.listener.Action");
            intent.putExtra("user.granted", isGranted);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e10) {
            Logger.d("hengxian", "onRequestPermissionsResult--sendBroadcast Exception:");
        }
        super.finish();
        // Zero for both resources turns off the exit animation.
        overridePendingTransition(0, 0);
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateTipLayout(configuration.orientation);
    }

    /**
     * Sets up the window and the optional tip, but does not ask for anything itself; onResume
     * makes the first request.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Before API 23 there is nothing to ask at runtime. finish() then broadcasts true, because
        // the permission field is still null.
        if (Build.VERSION.SDK_INT < 23) {
            finish();
            return;
        }
        if (DeviceUtil.useFullScreen()) {
            getWindow().setFlags(1024, 1024);
        }
        this.permission = getIntent().getStringExtra("KEY_PERMISSION");
        if (TextUtils.isEmpty(this.permission)) {
            finish();
            return;
        }
        // Read, write and manage-storage all become the write permission, so a single settings
        // entry and a single grant check cover all three. checkPermission also counts all-files
        // access as granting the write permission.
        if (PermissionManager.isStoragePermission(this.permission)) {
            this.permission = PermissionManager.STORAGE_WRITE_PERMISSION;
        }
        applyDisplayCutoutMode(getWindow());
        enableImmersiveMode();
        TitleBarKeeper.attach(this);
        this.checkFirst = getIntent().getBooleanExtra("KEY_CHECK_FIRST", true);
        try {
            List<PermissionEntry> permissionEntries = readSettings();
            // If the file is missing, empty or malformed, no content view is set at all. The
            // request still goes ahead from onResume.
            if (permissionEntries == null || permissionEntries.isEmpty()) {
                return;
            }
            PermissionEntry permissionEntry = null;
            Iterator<PermissionEntry> it = permissionEntries.iterator();
            // The first entry whose permissions list contains the permission wins; later entries
            // for the same permission are ignored.
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                PermissionEntry next = it.next();
                List<String> list = next.permissions;
                if (list != null && !list.isEmpty() && list.contains(this.permission)) {
                    permissionEntry = next;
                    break;
                }
            }
            if (permissionEntry != null) {
                setContentView(LayoutIds.activity_permission_handle);
                DisplayUtil.applyWindowInsets(findViewById(ViewIds.permission_root));
                this.tipLayout = (LinearLayout) findViewById(ViewIds.permission_tip_layout);
                this.descriptionView = (TextView) findViewById(ViewIds.permission_tip_description);
                this.titleView = (TextView) findViewById(ViewIds.permission_tip_title);
                // Zero is View.VISIBLE.
                this.tipLayout.setVisibility(0);
                this.titleView.setText(permissionEntry.title);
                this.descriptionView.setText(permissionEntry.description);
                // Lays out the tip for the orientation the activity starts in; later rotations
                // come through onConfigurationChanged.
                updateTipLayout(getResources().getConfiguration().orientation);
            }
        } catch (Exception e10) {
            Logger.e("PermissionHandle", "catch exp!", e10);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-reads the grant through PermissionManager instead of grantResults, so manifest
     * declaration and all-files access are taken into account.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable runnable;
        this.requesting = false;
        this.granted = PermissionManager.isPermissionGranted(this, this.permission);
        // Only the single-permission request with code 1010, made by performRequest, is handled;
        // any other result finishes.
        if (1010 != requestCode || permissions.length != 1 || !permissions[0].equals(this.permission)) {
            finish();
        } else if (this.granted) {
            finish();
        } else if (PermissionManager.STORAGE_WRITE_PERMISSION.equals(this.permission) || PermissionManager.CAMERA_PERMISSION.equals(this.permission) || PermissionManager.RECORD_PERMISSION.equals(this.permission) || PermissionManager.LOCATION_PERMISSION.equals(this.permission) || PermissionManager.READ_MEDIA_PERMISSION.equals(this.permission)) {
            PermissionRationale.RationaleInfo rationale = PermissionRationale.forPermission(this.permission);
            // A one-element array so the anonymous callbacks can write to it. It records that the
            // positive button ran, so the dismiss listener does not finish.
            final boolean[] handled = {false};
            String title;
            String message;
            String positiveText;
            // After a denial, a false rationale flag usually means the system will no longer show
            // its own dialog. Only the app settings screen can grant the permission then.
            if (!shouldShowRationale(this, this.permission)) {
                title = getString(rationale.titleResId);
                message = getString(rationale.messageResId);
                positiveText = getString(StringIds.go_to_settings);
                runnable = new Runnable() {
                    public void run() {
                        handled[0] = true;
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setFlags(268435456);
                        intent.setData(Uri.fromParts("package", PermissionHandleActivity.this.getPackageName(), null));
                        // If no activity can handle the settings intent, the activity finishes
                        // instead of hanging on an empty screen.
                        if (intent.resolveActivity(PermissionHandleActivity.this.getPackageManager()) != null) {
                            ActivityStarter.startActivity(PermissionHandleActivity.this, intent);
                        } else {
                            PermissionHandleActivity.this.finish();
                        }
                    }
                };
            } else {
                // The system would still show its dialog, so the positive button simply asks
                // again.
                title = getString(rationale.altTitleResId);
                message = getString(rationale.altMessageResId);
                positiveText = getString(StringIds.permission_retry);
                runnable = new Runnable() {
                    public void run() {
                        handled[0] = true;
                        PermissionHandleActivity permissionHandleActivity = PermissionHandleActivity.this;
                        permissionHandleActivity.requestPermission(permissionHandleActivity, permissionHandleActivity.permission);
                    }
                };
            }
            Dialog rationaleDialog = showDialog(title, message, positiveText, runnable);
            rationaleDialog.setCanceledOnTouchOutside(false);
            // Dismissing by back or by a button other than the positive one finishes the activity.
            // Touching outside does not dismiss it, as set just above.
            rationaleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!handled[0]) {
                        PermissionHandleActivity.this.finish();
                    }
                }
            });
        } else if (PermissionManager.PHONE_STATE_PERMISSION.equals(this.permission) || "android.permission.INTERNET".equals(this.permission) || "android.permission.GET_ACCOUNTS".equals(this.permission) || !PermissionManager.PERMISSION_GET_INSTALLED_APPS.equals(this.permission) || !shouldShowRationale(this, this.permission)) {
            finish();
        } else {
            requestPermission(this, this.permission);
        }
    }

    static void dispatchEvent(PermissionHandleActivity activity, String action, String value) {
        activity.trackEvent(action, value);
    }

    /**
     * Clears the cached grant before asking. requesting is set only after the request call, so
     * onResume skips issuing a second one while the system dialog is up.
     */
    protected void requestPermission(Activity activity, String str) {
        this.granted = false;
        performRequest(activity, str);
        this.requesting = true;
    }

    /**
     * shouldShowAllFilesGuide returns false, so this goes straight to requestPermissions with code
     * 1010, the code onRequestPermissionsResult checks for. In the guide branch, isEnabled is read
     * before the dialog is shown, and onShown is called only if it was already enabled.
     */
    private void performRequest(Activity activity, String str) {
        if (shouldShowAllFilesGuide(str)) {
            AllFilesGuide allFilesGuide = new DefaultAllFilesGuide();
            boolean isEnabled = allFilesGuide.isEnabled(this);
            showAllFilesDialog(activity, allFilesGuide);
            if (isEnabled) {
                allFilesGuide.onShown(this);
            }
        } else {
            PermissionManager.requestPermissions(activity, new String[]{str}, 1010);
        }
    }

    private void trackEvent(String action, String value) {
    }

    /**
     * Clears the settings flag and moves straight on to the second dialog explaining that neither
     * access was granted.
     */
    private void onAllFilesDialogDismissed(DialogInterface dismissDialog) {
        this.openedAllFilesSettings = false;
        showNeitherDialogIfNeeded();
    }

    private void onSecondGuideResult() {
        openAllFilesSettings("second_guide_result");
    }

    /**
     * The rationale query exists only from API 23, so older versions always get false.
     */
    private boolean shouldShowRationale(Activity activity, String str) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(str);
    }

    /**
     * Reads the bundled permission_setting.json asset and parses it. It returns null when the
     * asset cannot be read, is empty or fails to parse, and onCreate treats null as no tip.
     */
    private List<PermissionEntry> readSettings() {
        AssetManager assets = getAssets();
        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = assets.open("permission_setting.json");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Lines are joined without line breaks. This is harmless for JSON, where line
                // breaks are only whitespace between tokens.
                builder.append(readLine);
            }
        } catch (Exception e10) {
            e10.printStackTrace();
        } finally {
            IoUtils.closeQuietly(inputStream, bufferedReader);
        }
        if (builder.length() == 0) {
            AppLog.d(tag, "[readSettings] builder is empty=");
            return null;
        }
        try {
            // excludeFieldsWithoutExposeAnnotation limits parsing to the three @Expose fields of
            // PermissionEntry.
            return (List) new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(builder.toString(), new TypeToken<List<PermissionEntry>>() {
            }.getType());
        } catch (Exception e12) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("[readSettings] error=");
            errorMessage.append(e12.getMessage());
            AppLog.e(tag, errorMessage.toString(), e12);
            return null;
        }
    }

    /**
     * Launches the system screen and then sets the flag, so the next onResume runs
     * checkAllFilesAndFinish instead of a normal request.
     */
    private void openAllFilesSettings(String source) {
        PermissionManager.openAllFilesAccessSettings(this);
        this.openedAllFilesSettings = true;
        this.guideSource = source;
    }

    static void requestAllFilesSettings(PermissionHandleActivity permissionHandleActivity, String source) {
        permissionHandleActivity.openAllFilesSettings(source);
    }

    private void applyDisplayCutoutMode(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        // From API 28, cutout mode 1 (short edges) lets the window draw into a display cutout on
        // the short edges.
        if (Build.VERSION.SDK_INT >= 28) {
            attributes.layoutInDisplayCutoutMode = 1;
            window.setAttributes(attributes);
        }
    }

    /**
     * Rearranges the tip for the orientation. It is a no-op until onCreate has found the tip
     * views.
     */
    private void updateTipLayout(int orientation) {
        LinearLayout linearLayout = this.tipLayout;
        if (linearLayout != null) {
            TextView textView = this.descriptionView;
            if (textView != null) {
                TextView textView2 = this.titleView;
                if (textView2 != null) {
                    int wrapContent = -2;
                    LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(wrapContent, wrapContent);
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                    // Orientation 2 is landscape. Title and description sit side by side, and the
                    // description has a 3dp left margin. In portrait they stack vertically, with
                    // the block 10dp from the top and the description 6dp below the title.
                    if (orientation == 2) {
                        layoutParams2.setMargins(LayoutUtil.dpToPx(this, 16.0f), 0, LayoutUtil.dpToPx(this, 16.0f), 0);
                        this.tipLayout.setLayoutParams(layoutParams2);
                        this.tipLayout.setOrientation(0);
                        LinearLayout linearLayout2 = this.tipLayout;
                        int paddingLeft = LayoutUtil.dpToPx(this, 16.0f);
                        int paddingTop = LayoutUtil.dpToPx(this, 14.0f);
                        int paddingRight = LayoutUtil.dpToPx(this, 10.0f);
                        int paddingBottom = LayoutUtil.dpToPx(this, 14.0f);
                        linearLayout2.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        descriptionParams.setMargins(LayoutUtil.dpToPx(this, 3.0f), 0, 0, 0);
                    } else {
                        layoutParams2.setMargins(LayoutUtil.dpToPx(this, 16.0f), LayoutUtil.dpToPx(this, 10.0f), LayoutUtil.dpToPx(this, 16.0f), 0);
                        this.tipLayout.setLayoutParams(layoutParams2);
                        this.tipLayout.setOrientation(1);
                        LinearLayout linearLayout3 = this.tipLayout;
                        int paddingLeft = LayoutUtil.dpToPx(this, 16.0f);
                        int paddingTop = LayoutUtil.dpToPx(this, 14.0f);
                        int paddingRight = LayoutUtil.dpToPx(this, 10.0f);
                        int paddingBottom = LayoutUtil.dpToPx(this, 14.0f);
                        linearLayout3.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        descriptionParams.setMargins(0, LayoutUtil.dpToPx(this, 6.0f), 0, 0);
                    }
                    this.descriptionView.setLayoutParams(descriptionParams);
                }
            }
        }
    }

    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(5888);
    }

    // The all-files guide is never used for a single permission request.
    private boolean shouldShowAllFilesGuide(String perm) {
        return false;
    }

    /**
     * Second dialog, shown after the user leaves the all-files guide or settings without access.
     * Its positive button opens settings again, and cancelling finishes the activity. It is
     * skipped if the activity is no longer alive.
     */
    private void showNeitherAllPermissionDialog() {
        AppLog.i("MSP", "show neither all permission dialog");
        if (ActivityUtil.isAlive(this)) {
            // Cleared so that the next return from settings finishes instead of showing this
            // dialog again.
            this.allFilesGuideShown = false;
            CustomDialog customDialog = showDialog(getString(StringIds.neither_permission_title), getString(StringIds.neither_permission_message), getString(StringIds.neither_permission_confirm), new Runnable() {
                public void run() {
                    PermissionHandleActivity.this.onSecondGuideResult();
                }
            });

            customDialog.setCanceledOnTouchOutside(false);
            customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    PermissionHandleActivity.this.finish();
                    PermissionHandleActivity.dispatchEvent(PermissionHandleActivity.this, "click", "no");
                }
            });
            customDialog.setCloseCallback(new Runnable() {
                public void run() {
                }
            });
        }
    }

    private void showNeitherDialogIfNeeded() {
        showNeitherAllPermissionDialog();
    }

    /**
     * Runs after returning from the all-files settings screen. It shows the second dialog only if
     * access is still missing and the first guide was shown; otherwise it finishes.
     */
    private void checkAllFilesAndFinish() {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (!PermissionManager.hasAllFilesAccess() && this.allFilesGuideShown) {
            showNeitherDialogIfNeeded();
        } else {
            finish();
        }
    }

    @SuppressLint("WrongConstant")
    private void showAllFilesDialog(Activity activity, AllFilesGuide guide) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        // Marks the first guide as shown, so checkAllFilesAndFinish knows a second dialog may
        // follow.
        this.allFilesGuideShown = true;
        guide.createDialog(activity, new Runnable() {
            public void run() {
                PermissionHandleActivity.requestAllFilesSettings(PermissionHandleActivity.this, "first_guide_result");
            }
        }, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dismissDialog) {
                PermissionHandleActivity.this.onAllFilesDialogDismissed(dismissDialog);
            }
        }).show();
        AppLog.i("MSP", "show all files manage request dialog");
    }

    /**
     * Builds and shows a CustomDialog and stores it in the dialog field, which onResume checks.
     * The negative button always finishes; the positive button runs onPositive and then clears the
     * field.
     */
    private CustomDialog showDialog(String title, String message, String positiveText, final Runnable onPositive) {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitleText(title);
        customDialog.setMessageText(message);
        customDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Runnable runnable = onPositive;
                if (runnable != null) {
                    runnable.run();
                }
                // Cleared after the callback, so when the user comes back from settings, onResume
                // sees no dialog and may ask again.
                PermissionHandleActivity.this.dialog = null;
            }
        });
        customDialog.setNegativeButton(StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                PermissionHandleActivity.this.finish();
            }
        });
        customDialog.applyDefaultStyle();
        customDialog.show();
        this.dialog = customDialog;
        return customDialog;
    }

    /**
     * Handles the first show and every return from the system dialog or a settings screen. A
     * return from all-files settings is checked first. Otherwise, when no request is in flight, it
     * finishes if checkFirst is set and the permission is already granted, or asks if no dialog is
     * open.
     */
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            if (this.openedAllFilesSettings) {
                this.openedAllFilesSettings = false;
                PermissionManager.refreshAllFilesAccess();
                checkAllFilesAndFinish();
            } else if (!this.requesting) {
                if (this.checkFirst && PermissionManager.isPermissionGranted(this, this.permission)) {
                    finish();
                } else if (this.dialog == null) {
                    requestPermission(this, this.permission);
                }
            }
        }
    }
}
