/*
 * Builds the about screen. Every label and the back icon take their color from ITheme, and the
 * title shadow appears only under the default theme. Back finishes the activity, the privacy link
 * opens PrivacyPolicyActivity, and tapping the logo switches the version label between a short and
 * a long version string.
 */
package cn.norvavio.note.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;

public class AboutActivity extends BaseActivity {
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        ITheme.applyBackground(findViewById(R.id.root));
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        TextView tvTitleText = (TextView) findViewById(R.id.title_text);
        tvTitleText.setTextColor(ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        TextView tvVersionName = (TextView) findViewById(R.id.wps_note_text);
        tvVersionName.setTextColor(ITheme.getTxtColor(R.color.about_app_version_color, ITheme.TxtColor.one));

        TextView tvReserved = (TextView) findViewById(R.id.reserved);
        tvReserved.setTextColor(ITheme.getTxtColor(R.color.about_rights_color, ITheme.TxtColor.two));
        TextView tvCopyRight = (TextView) findViewById(R.id.copyright);
        tvCopyRight.setTextColor(ITheme.getTxtColor(R.color.about_rights_color, ITheme.TxtColor.two));
        View titleShadow = findViewById(R.id.title_shadow);
        // The shadow under the title is shown only for the default theme; under any other theme it
        // is GONE and takes no space.
        if (ITheme.isDefaultTheme()) {
            titleShadow.setVisibility(View.VISIBLE);
        } else {
            titleShadow.setVisibility(View.GONE);
        }
        // Declared final so that the logo's click listener below can change its text.
        final TextView tvAppVersion = (TextView) findViewById(R.id.public_about_appversion);
        tvAppVersion.setTextColor(ITheme.getTxtColor(R.color.about_app_version_color, ITheme.TxtColor.two));
        tvAppVersion.setText("1.8.9");

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setImageDrawable(ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyActivity.start(AboutActivity.this);
            }
        });
        // Unlike the other labels, the privacy link takes its color from the filling palette, not
        // the text palette.
        privacyPolicy.setTextColor(ITheme.getFillingColor(R.color.about_privacy_policy_color, ITheme.FillingColor.nine));
        View wpsLogo = findViewById(R.id.wps_logo);
        wpsLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickCount counts logo taps, and its parity picks the text. Tap 1 shows the long
                // string, tap 2 restores "1.8.9", tap 3 shows the long one again, and so on.
                ++clickCount;
                tvAppVersion.setText(clickCount % 2 == 0 ? "1.8.9" : "1.8.9.1d802f20-cn00569");
            }
        });
    }
}
