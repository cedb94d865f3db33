/*
 * Builds a list of the app's requested permissions that are runtime ("dangerous") ones and shows
 * each in a ListView with its current granted state. Call initialize to fill the list,
 * bindListView to attach the adapter and the click handler, and refresh to redraw the rows. The
 * granted state is not stored; it is read again each time a row is drawn.
 */
package cn.norvavio.note.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.norvavio.note.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the runtime permissions the app asks for, each with its granted state. A tap opens the
 * app's system settings, where they are changed.
 */
public class PermissionHelper {

    private final Activity activity;
    /**
     * Filled only by initialize; the adapter reads it directly, so both must be used on the UI
     * thread.
     */
    private final List<PermissionInfo> permissions = new ArrayList<PermissionInfo>();
    private final PermissionAdapter adapter = new PermissionAdapter();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does not notify the adapter, so when the list is already bound, call refresh after this so
     * the rows match the new contents.
     */
    public void initialize() {
        // Cleared first so a second call rebuilds the list instead of adding every permission
        // twice.
        permissions.clear();
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions leaves the list empty.
            if (info.requestedPermissions == null) {
                return;
            }
            for (String name : info.requestedPermissions) {
                try {
                    PermissionInfo permission = pm.getPermissionInfo(name, 0);
                    // The mask keeps only the base level and drops the flag bits above it, so a
                    // dangerous permission that also carries flags still compares equal to
                    // PROTECTION_DANGEROUS.
                    if ((permission.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        permissions.add(permission);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // not a permission of this system
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public void bindListView(ListView listView) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row opens the same page, this app's system details screen, because
                // permissions are changed there and not in this list.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Calls getView again for each visible row, which rereads the granted state, so call this
     * after the user comes back from the settings screen.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private class PermissionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return permissions.size();
        }

        @Override
        public Object getItem(int position) {
            return permissions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions stand in as ids because the permissions have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the ListView offers one, and inflates the platform's
            // two-line item only when it does not.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            PermissionInfo permission = permissions.get(position);
            // Checked against the live system state, so a permission revoked in settings shows as
            // denied on the next redraw.
            boolean granted = ContextCompat.checkSelfPermission(activity, permission.name)
                    == PackageManager.PERMISSION_GRANTED;
            ((TextView) view.findViewById(android.R.id.text1)).setText(permission.loadLabel(activity.getPackageManager()));
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    granted ? R.string.permission_state_granted : R.string.permission_state_denied);
            return view;
        }
    }
}
