/*
 * Checks runtime permissions, hands missing ones to an app-supplied request handler, and builds
 * the dialog that sends the user to the app's settings page after a request fails. The static
 * handler must be set before checkOrRequestPermission asks for a request on API 23 or later, or
 * that call throws. Below API 23 every permission counts as granted and no intent counts as a
 * confirm request.
 */
package cn.norvavio.note.base.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.norvavio.note.base.ColorRes;
import cn.norvavio.note.base.StringRes;
import cn.norvavio.note.base.dialog.CustomDialog;

public class PermissionHelper {

    /**
     * Process-wide request handler; checkOrRequestPermission throws if it is null when a request
     * is needed.
     */
    public static PermissionRequestHandler handler;

	public static CustomDialog createPermissionFailedDialog(
			Activity activity, String permissionName) {
		CustomDialog dlg = new CustomDialog(activity);
		dlg.setMessageRes(StringRes.permission_request_failed);
		dlg.setPositiveButtonById(StringRes.permission_request_btn,
				ColorRes.dialog_item_important_background,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAppSettingsForPermission();
						dialog.dismiss();
					}
				});
		// Touching outside does not close the dialog; the positive button opens app settings and
		// then dismisses it.
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}

	private static void openAppSettingsForPermission() {
		// On releases below API 23 from other manufacturers, the button only dismisses the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				|| Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			IntentUtils.openAppDetailsSettings();
		}
	}

	public static boolean checkOrRequestPermission(Activity activity, String permission, boolean alsoRequest) {
        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            isPermissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED;
            if (!isPermissionGranted && alsoRequest) {
                if (handler != null) {
                    try {
                        handler.handlePermissionRequest(activity, permission);
                        // Returns false right after handing off, since the outcome of the request
                        // is not known yet.
                        return isPermissionGranted;
                    } catch (ActivityNotFoundException e) {
                        // A missing handler activity is rethrown unchecked, with the original
                        // message appended.
                        throw new RuntimeException("dev: permission handle activity should be well defined! error detail:" + e.getMessage());
                    }
                } else {
                    throw new RuntimeException("dev: permission handle activity should be well defined!");
                }
            }
        }
        // < 23, consider permission was granted
        return isPermissionGranted;
    }

    public interface PermissionRequestHandler {
        void handlePermissionRequest(Activity activity, String permission);
    }

    public static boolean isPermissionConfirmRequest(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }
        // The extra defaults to false, so intents without it are not confirm requests.
        return intent.getBooleanExtra("IS_CONFIRM_HANDLE_PERMISSION_REQUEST", false);
    }
}
