/*
 * Creates broadcast PendingIntents that meet the Android 12 rule requiring an explicit mutability
 * flag.
 */
package cn.norvavio.note.base.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PendingIntentUtil {
    /**
     * PendingIntent.getBroadcast; on Android 12 and later FLAG_IMMUTABLE is added to the flags.
     */
    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        if (DeviceUtil.isAndroid12OrAbove()) {
            // With FLAG_IMMUTABLE, no one can fill in the intent later; it is delivered as
            // created.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
