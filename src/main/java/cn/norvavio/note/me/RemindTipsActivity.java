/*
 * Reminder help screen, themed like the other me pages; its button opens the system's details page
 * for this app.
 */
package cn.norvavio.note.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;

/**
 * Help page for reminders that do not arrive, with a way to the system settings of the app.
 */
public class RemindTipsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remind_tips_activity);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        ITheme.applyBackground(findViewById(R.id.root));

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTextColor(ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        // The title bar shadow shows only for the default theme.
        findViewById(R.id.search_title_bar_shadow).setVisibility(ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE);
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setImageDrawable(ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        backButton.setOnClickListener(this);

        TextView content = (TextView) findViewById(R.id.remind_tips_content);
        // The body text takes its colour from the theme, like the title.
        content.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        findViewById(R.id.remind_tips_open_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back and the settings button share this listener; other ids do nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.remind_tips_open_settings:
                // The package: URI names this app, so settings opens this app's own details page.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                break;
        }
    }
}
