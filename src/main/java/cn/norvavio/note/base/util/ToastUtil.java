/*
 * Shows short toasts from a string resource or from text, using the application instance as
 * context. On the main looper's thread the toast is shown at once; from any other thread the same
 * call is wrapped in a Runnable and posted through EventCenter. The resource id and message are
 * captured as finals so the Runnable can read them later.
 */
package cn.norvavio.note.base.util;

import android.os.Looper;
import android.widget.Toast;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.eventcenter.EventCenter;

public class ToastUtil {
    public static void showToast(final int resId) {
        //判断当前thread是否为MainLooper
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppBase.getInstance(), resId, Toast.LENGTH_SHORT).show();
        } else {
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppBase.getInstance(), resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToast(final String message) {
        //判断当前thread是否为MainLooper
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
        } else {
            EventCenter.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
