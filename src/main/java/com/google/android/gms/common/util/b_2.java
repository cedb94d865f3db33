/*
 * Tells whether another installed package is in the stopped state.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class b_2 {
    /**
     * True when the package is installed and stopped (force-stopped or never started); false when
     * it is not installed.
     */
    public static boolean a(Context context, String packageName) {
        try {
            // Flags of 0 are enough because only ApplicationInfo.flags is read.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives false, the same answer as an installed package that is
            // running.
            return false;
        }
    }
}
