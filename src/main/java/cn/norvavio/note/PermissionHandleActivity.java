/*
 * Transparent helper activity that requests one runtime permission and reports the outcome to the
 * activity that launched it. The static permissionLauncher starts it for a result, passing the
 * permission name in an extra. onResume checks or requests the permission, and
 * onRequestPermissionsResult turns the answer into a result intent or a failure dialog. The
 * awaitingResult and permissionDialog fields keep onResume from asking again while a system prompt
 * or the dialog is showing.
 */
package cn.norvavio.note;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.permission.PermissionHelper;

public class PermissionHandleActivity extends Activity {
    static final PermissionHelper.PermissionRequestHandler permissionLauncher = new PermissionHelper.PermissionRequestHandler() {
        @Override
        public void handlePermissionRequest(Activity activity, String permission) {
            Intent intent = new Intent("com.permission.handle.activity.action");
            intent.setClass(activity, PermissionHandleActivity.class);
            intent.putExtra("KEY_PERMISSION", permission);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 2 is also used for requestPermissions and checked in
            // onRequestPermissionsResult.
            activity.startActivityForResult(intent, 2);
        }
    };

    private String permissionName = null;
    private CustomDialog permissionDialog = null;

    /**
     * Set while the system permission prompt is up. The prompt pauses this activity, so without
     * this flag the following onResume would request the permission again.
     */
    private boolean awaitingResult = false;

    private Intent createResultIntent(int grantStatus) {
        Intent intent = new Intent("com.permission.handle.activity.action");
        intent.putExtra("IS_CONFIRM_HANDLE_PERMISSION_REQUEST", true);
        intent.putExtra("KEY_PERMISSION", permissionName);
        intent.putExtra("KEY_PERMISSION_GRANT_STATUS", grantStatus);
        return intent;
    }

    private void checkAndRequestPermission() {
        if (ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED) {
            setResult(Activity.RESULT_OK, createResultIntent(PackageManager.PERMISSION_GRANTED));
            finish();
        } else if (permissionDialog == null) {
            awaitingResult = true;
            ActivityCompat.requestPermissions(this, new String[] { permissionName }, 2);
        }
    }

    @Override
    public void finish() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        super.finish();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE);
        setFinishOnTouchOutside(false);
        // Below API 23 permissions are granted at install time, so the activity finishes without
        // setting a result, which the caller sees as RESULT_CANCELED.
        if (Build.VERSION.SDK_INT < 23) {
            finish();
            return;
        }
        permissionName = getIntent().getStringExtra("KEY_PERMISSION");
        // With no permission name the activity finishes, and onResume then returns early because
        // isFinishing() is true.
        if (TextUtils.isEmpty(permissionName)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        awaitingResult = false;
        if (requestCode != 2
                || permissions == null || permissions.length <= 0) {
            finish();
            return;
        }
        String grantedPermissionName = permissions[0];
        // The answer must be for the permission this activity asked for; any other answer finishes
        // with no result set.
        if (!permissionName.equals(grantedPermissionName)) {
            finish();
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setResult(Activity.RESULT_OK, createResultIntent(PackageManager.PERMISSION_GRANTED));
            finish();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
            permissionDialog = PermissionHelper.createPermissionFailedDialog(this, permissionName);
            permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            permissionDialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        if (awaitingResult) {
            return;
        }
        checkAndRequestPermission();
    }
}
