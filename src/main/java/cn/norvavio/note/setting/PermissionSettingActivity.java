/*
 * Shows the permission settings screen: a themed title bar with a back button, and a ListView
 * whose contents PermissionHelper supplies. The helper is created, initialized and bound to the
 * list once in onCreate. refresh is called on every onResume, including the first one right after
 * onCreate.
 */
package cn.norvavio.note.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.AppBase;

public class PermissionSettingActivity extends BaseActivity {

    private TextView titleView;
    private ImageView backButton;
    private ListView permissionListView;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_settings);

        ITheme.applyBackground(findViewById(R.id.root));
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setTextColor(ITheme.getTxtColor(R.color.kd_color_text_primary
                , ITheme.TxtColor.one));

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setImageDrawable(ITheme.getFillingDrawable(R.drawable.public_back
                , ITheme.FillingColor.ten));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back arrow through the same path as the system back key.
                onBackPressed();
            }
        });

        permissionListView = (ListView) findViewById(R.id.permissionListView);

        // The list view is looked up first so that bindListView, called after initialize, receives
        // it.
        permissionHelper = new PermissionHelper(this);
        permissionHelper.initialize();
        permissionHelper.bindListView(permissionListView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards against onResume running on an instance where onCreate never created the helper.
        if (permissionHelper != null) {
            permissionHelper.refresh();
        }
    }
}
