/*
 * Contract for one vendor's auto-start settings: probing whether its screen exists, and opening
 * it.
 */
package cn.norvavio.note.base.permission;

import android.content.Context;

interface AutoStartChecker {
    boolean isAutoStartAvailable();
    boolean openAutoStart(Context paramContext);
}
