/*
 * Static permission checks and helpers for the permission flow. isPermissionGranted first requires
 * the permission to be declared in the manifest, then applies per-permission rules: all-files
 * access counts for the storage permissions, and GET_INSTALLED_APPS is treated as granted unless
 * it is a real runtime permission on the device. startPermissionRequest registers a one-shot
 * PermissionListenerReceiver and then launches PermissionHandleActivity, whose finish() broadcasts
 * the result back to it. The clipboard flag is a FeatureFlags switch, not an Android permission.
 */
package cn.norvavio.note.base.util.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvavio.note.base.util.ActivityStarter;
import cn.norvavio.note.base.util.DeviceUtil;

import common.FeatureFlags;

import log.Logger;

import java.util.HashSet;

public class PermissionManager {
    public static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    public static final String LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String MANAGE_STORAGE_PERMISSION = "android.permission.MANAGE_EXTERNAL_STORAGE";
    public static final String PERMISSION_GET_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS";
    public static final String PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
    public static final String RECORD_PERMISSION = "android.permission.RECORD_AUDIO";
    public static final String READ_MEDIA_PERMISSION = "android.permission.READ_MEDIA_IMAGES";
    /**
     * Used as a FeatureFlags key, not as an Android permission name.
     */
    public static final String READ_CLIPBOARD_PERMISSION = "read_clipboard_permission";

    public static final String STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";

    public static final String STORAGE_WRITE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    private static final String TAG = "PermissionManager";

    /**
     * Lazily filled cache of the permissions the app's manifest requests, shared by all callers of
     * isDeclaredInManifest.
     */
    private static final HashSet<String> requestedPermissions = new HashSet<>();

    public interface OnPermissionListener {
        void onResult(boolean granted);
    }

    /**
     * One-shot listener. After the first matching broadcast it reports the extra (false if absent)
     * and unregisters itself, so each request needs a new receiver.
     */
    public static class PermissionListenerReceiver extends BroadcastReceiver {
        private Context appContext = null;
        private OnPermissionListener listener = null;

        public PermissionListenerReceiver(Context context, OnPermissionListener onPermissionListener) {
            this.appContext = context;
            this.listener = onPermissionListener;
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("cn.norvavio.permission.listener.Action")) {
                OnPermissionListener onPermissionListener = this.listener;
                if (onPermissionListener != null) {
                    onPermissionListener.onResult(intent.getBooleanExtra("user.granted", false));
                } else {
                    Logger.d(PermissionManager.TAG, "mOnPermissionListener is null! please check ---> no callback");
                }
                try {
                    Context context2 = this.appContext;
                    if (context2 != null) {
                        LocalBroadcastManager.getInstance(context2).unregisterReceiver(this);
                    }
                } catch (Exception e10) {
                    Logger.e(PermissionManager.TAG, "catch exp!", e10);
                }
            }
        }
    }

    @SuppressLint({"WrongConstant"})
    private static boolean checkPermission(Context context, String str) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if ("android.permission.MANAGE_EXTERNAL_STORAGE".equals(str)) {
            return hasAllFilesAccess();
        }
        // Where all-files access is supported, either all-files access or the normal runtime grant
        // is enough for the read and write storage permissions.
        if (STORAGE_WRITE_PERMISSION.equals(str) && DeviceUtil.supportsAllFilesAccess()) {
            if (hasAllFilesAccess() || context.checkSelfPermission(STORAGE_WRITE_PERMISSION) == 0) {
                return true;
            }
            return false;
        } else if (STORAGE_PERMISSION.equals(str) && DeviceUtil.supportsAllFilesAccess()) {
            if (hasAllFilesAccess() || context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0) {
                return true;
            }
            return false;
        } else if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            try {
                // GET_INSTALLED_APPS is checked like any other permission only if the platform
                // defines it as dangerous or the device enables it. Otherwise the method returns
                // true, because there is nothing to grant.
                if (!PERMISSION_GET_INSTALLED_APPS.equals(str) || isInstalledAppsPermissionPlatform(context) || isInstalledAppsPermissionEnabled(context)) {
                    if (context.checkSelfPermission(str) == 0) {
                        return true;
                    }
                    return false;
                }
                return true;
            } catch (Throwable th2) {
                Logger.e(TAG, "catch exp!", th2);
                if (context.checkSelfPermission(str) == 0) {
                    return true;
                }
                return false;
            }
        }
    }

    @SuppressLint({"WrongConstant"})
    public static boolean hasAllFilesAccess() {
        if (DeviceUtil.supportsAllFilesAccess()) {
            return isExternalStorageManager();
        }
        return false;
    }

    private static boolean isExternalStorageManager() {
        return Environment.isExternalStorageManager();
    }

    public static boolean canReadClipboard() {
        return FeatureFlags.isEnabled(READ_CLIPBOARD_PERMISSION);
    }

    public static void setClipboardPermission(boolean enabled) {
        if (enabled) {
            FeatureFlags.enable(READ_CLIPBOARD_PERMISSION);
        } else {
            FeatureFlags.disable(READ_CLIPBOARD_PERMISSION);
        }
    }

    /**
     * Both storage permissions always count as declared. Any other permission is looked up in the
     * cached set of permissions requested in the manifest.
     */
    public static boolean isDeclaredInManifest(Context context, String str) {
        if (STORAGE_PERMISSION.equals(str) || STORAGE_WRITE_PERMISSION.equals(str)) {
            return true;
        }
        HashSet<String> hashSet = requestedPermissions;
        // Double-checked fill: the set is loaded once under the class lock. If the package
        // requests no permissions or the lookup fails, the set stays empty and is loaded again on
        // the next call.
        if (hashSet.isEmpty()) {
            synchronized (PermissionManager.class) {
                Context applicationContext = context.getApplicationContext();
                if (hashSet.isEmpty()) {
                    try {
                        // Flag 4096 is PackageManager.GET_PERMISSIONS, which fills in
                        // requestedPermissions.
                        String[] strArr = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 4096).requestedPermissions;
                        if (strArr != null && strArr.length > 0) {
                            for (String str2 : strArr) {
                                requestedPermissions.add(str2);
                            }
                        }
                    } catch (Throwable th2) {
                        Logger.e(TAG, "catch exp!", th2);
                    }
                }
            }
        }
        return requestedPermissions.contains(str);
    }

    /**
     * The device setting "oem_installed_apps_runtime_permission_enable" set to 1 enables it
     * outright. Otherwise it is enabled only if the permission's protection is dangerous (value
     * 1).
     */
    private static boolean isInstalledAppsPermissionEnabled(Context context) {
        boolean enabled = false;
        try {
            if (Build.VERSION.SDK_INT >= 23 && DeviceUtil.supportsInstalledAppsPermission()) {
                if (Settings.Secure.getInt(context.getContentResolver(), "oem_installed_apps_runtime_permission_enable", 0) == 1) {
                    return true;
                }
                PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(PERMISSION_GET_INSTALLED_APPS, 0);
                if (permissionInfo != null) {
                    // From API 28, getProtection() gives the base protection. Older versions mask
                    // protectionLevel with 15, PROTECTION_MASK_BASE, to get the same value.
                    if (Build.VERSION.SDK_INT >= 28) {
                        if (permissionInfo.getProtection() == 1) {
                            enabled = true;
                        }
                        return enabled;
                    }
                    if ((permissionInfo.protectionLevel & 15) == 1) {
                        enabled = true;
                    }
                    return enabled;
                }
            }
        } catch (Exception e10) {
            Logger.e(TAG, "catch exp!", e10);
        }
        return false;
    }

    @SuppressLint({"WrongConstant"})
    private static boolean isInstalledAppsPermissionPlatform(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        PermissionInfo permissionInfo = null;
        try {
            permissionInfo = context.getPackageManager().getPermissionInfo(PERMISSION_GET_INSTALLED_APPS, 0);
        } catch (Throwable th2) {
            Logger.e(TAG, "catch exp!", th2);
        }
        // Counts only when the permission is defined by the "android" platform package with
        // dangerous base protection; anything else gives false.
        if (permissionInfo == null || !"android".equals(permissionInfo.packageName) || (permissionInfo.protectionLevel & 15) != 1) {
            return false;
        }
        return true;
    }

    @SuppressLint({"WrongConstant"})
    public static boolean isPermissionGranted(Context context, String str) {
        if (!isDeclaredInManifest(context, str)) {
            return false;
        }
        return checkPermission(context, str);
    }

    public static boolean isStoragePermission(String str) {
        return STORAGE_WRITE_PERMISSION.equals(str) || MANAGE_STORAGE_PERMISSION.equals(str) || STORAGE_PERMISSION.equals(str);
    }

    public static void refreshAllFilesAccess() {
        hasAllFilesAccess();
    }

    public static void openAllFilesAccessSettings(Context context) {
        if (DeviceUtil.supportsAllFilesAccess()) {
            try {
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                ActivityStarter.startActivity(context, intent);
            } catch (Throwable th2) {
                Logger.e(TAG, "catch exp!", th2);
            }
        }
    }

    @Deprecated
    public static void requestWithListener(Context context, String str, OnPermissionListener onPermissionListener) {
        startPermissionRequest(context, str, onPermissionListener, true);
    }

    @Deprecated
    public static boolean startPermissionRequest(Context context, String str, OnPermissionListener onPermissionListener, boolean checkFirst) {
        if (context != null && onPermissionListener != null) {
            try {
                PermissionListenerReceiver permissionListenerReceiver = new PermissionListenerReceiver(context, onPermissionListener);
                IntentFilter intentFilter = new IntentFilter("cn.norvavio.permission.listener.Action");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(permissionListenerReceiver, intentFilter);
            } catch (Exception e10) {
                Logger.e(TAG, "catch exp!", e10);
            }
        }
        try {
            PermissionHandleActivity.start(context, str, checkFirst);
            return true;
        } catch (Exception e11) {
            Logger.e(TAG, "catch exp!", e11);
            return true;
        }
    }

    /**
     * Does nothing below API 23, where there is no runtime request and no result callback.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
