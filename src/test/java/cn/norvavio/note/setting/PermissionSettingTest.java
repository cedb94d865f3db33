/*
 * Checks that the permission settings screen lists only permissions declared as dangerous, each
 * with its granted or denied text. declare registers a permission with the shadow package manager,
 * and state builds one list row through the adapter to read its second text line.
 */
package cn.norvavio.note.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PermissionInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.norvavio.note.R;
import cn.norvavio.note.base.passcode.PasscodeStore;

@RunWith(RobolectricTestRunner.class)
public class PermissionSettingTest {

    private static void declare(Application app, String name, int level) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.protectionLevel = level;
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
    }

    private static String state(ListView list, int row) {
        // A null convertView makes the adapter build a fresh row, so the text reflects that row's
        // current state.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void listsTheRuntimePermissionsWithTheirState() {
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        Application app = RuntimeEnvironment.getApplication();
        declare(app, Manifest.permission.CAMERA, PermissionInfo.PROTECTION_DANGEROUS);
        declare(app, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionInfo.PROTECTION_DANGEROUS);
        declare(app, Manifest.permission.INTERNET, PermissionInfo.PROTECTION_NORMAL);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ActivityController<PermissionSettingActivity> controller = Robolectric.buildActivity(PermissionSettingActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.permissionListView);
        // Two rows: the normal-level INTERNET permission is left out.
        assertEquals(2, list.getAdapter().getCount());
        String granted = app.getString(R.string.permission_state_granted);
        String denied = app.getString(R.string.permission_state_denied);
        // Only CAMERA was granted, so its granted row is expected first and
        // WRITE_EXTERNAL_STORAGE's denied row second.
        assertEquals(granted, state(list, 0));
        assertEquals(denied, state(list, 1));
    }
}
