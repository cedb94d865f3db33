/*
 * Reads device and app facts for reports: OS release and model from Build, the app's version name
 * from the package manager, and the active network's type from ConnectivityManager. Each call
 * reads fresh values and nothing is cached.
 */
package cn.norvavio.note.base.report;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Device, system and app facts written into crash and feedback reports.
 */
public class DeviceInfo {

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getAppVersion(Context context) {
        try {
            // Flags 0 asks for no extra package details; only versionName is used.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE, ...), or -1
     * without a connection.
     */
    public int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and a null info (no active network) both lead to -1, as does a network
        // that is not yet connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
