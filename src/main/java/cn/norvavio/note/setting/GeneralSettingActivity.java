/*
 * Shows the general settings screen, with entries that open the font settings and theme screens.
 * onCreate finds the views and wires their clicks, then applies theme colors; onThemeChanged
 * reapplies the colors and refreshes the title bar. The theme entry shows a dot until it is first
 * tapped, which is remembered through a shared storage flag. The entry is hidden when themes are
 * disabled, and on each resume when a signed-in user's id fails LocaleUtils.isPlainLocale.
 */
package cn.norvavio.note.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LocaleUtils;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.Environment2;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.theme.ThemeActivity;

public class GeneralSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView fontSettingText;//字体设置
    private View fontSettingDivider;//字体设置下面的分割线
    private TextView themeText;//主题txt
    /**
     * Visible until WHETHER_CLICK_THEME is stored as true.
     */
    private View themeDot;//小红点
    private View themeDivider;//主题分割线

    /**
     * Reapplies colors and refreshes the title bar so an open screen follows a theme switch.
     */
    @Override
    protected void onThemeChanged() {
        startLoginActivity();
        ((CommonTitleBar)findViewById(R.id.common_title_bar)).refresh();
    }

    /**
     * Applies the theme background and colors; it needs the view fields assigned by
     * startMainActivity.
     */
    private void startLoginActivity() {
        ITheme.applyBackground(findViewById(R.id.root));
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTextColor(ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        findViewById(R.id.search_title_bar_shadow).setVisibility(ITheme.isDefaultTheme()? View.VISIBLE:View.GONE);
        backButton.setImageDrawable(ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        themeText.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        themeDivider.setBackgroundColor(ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
        fontSettingText.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        fontSettingDivider.setBackgroundColor(ITheme.getFillingColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));
    }

    private void startMainActivity(){
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        themeText = (TextView) findViewById(R.id.theme_txt);

        // False until the theme entry has been tapped once, so the dot shows on first use.
        boolean whether =
                PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.WHETHER_CLICK_THEME, false);
        themeDot = findViewById(R.id.theme_dots);
        themeDot.setVisibility(!whether ? View.VISIBLE : View.GONE);
        themeDivider = findViewById(R.id.theme_divider);

        findViewById(R.id.theme).setOnClickListener(this);
        // Shown by default, then hidden when themes are disabled; onResume may hide it again for
        // signed-in users.
        findViewById(R.id.theme).setVisibility(View.VISIBLE);
        findViewById(R.id.theme_divider).setVisibility(View.VISIBLE);
        if (!Environment2.isThemeEnabled()) {
            findViewById(R.id.theme).setVisibility(View.GONE);
            findViewById(R.id.theme_divider).setVisibility(View.GONE);
        }

        fontSettingText = (TextView) findViewById(R.id.font_setting);
        fontSettingText.setOnClickListener(this);
        fontSettingDivider = findViewById(R.id.font_setting_divider);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_setting_activity);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        // Must run first because startLoginActivity uses the views it assigns.
        startMainActivity();

        startLoginActivity();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.font_setting:
                Intent intent = new Intent();
                intent.setClass(v.getContext(), FontSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.theme:
                // isShown is true only while the dot and its parents are visible, so the flag is
                // written the first time the entry is tapped and the dot stays hidden afterwards.
                if (themeDot.isShown()) {
                    themeDot.setVisibility(View.GONE);
                    PersistentsMgr.getSharedStorage()
                            .putBoolean(PersistentPublicKeys.WHETHER_CLICK_THEME, true);
                }
                Intent intent1 = new Intent(this, ThemeActivity.class);
                startActivity(intent1);
                Statistics.recordEvent("note_theme");//埋点
                break;
            default:
        }
    }

    /**
     * Runs on every return to the screen; it only hides the theme entry and its divider and never
     * shows them again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NoteServiceClient noteClient = NoteServiceClient.getInstance();
        if ( noteClient.isSignIn() && !LocaleUtils.isPlainLocale( noteClient.getOnlineUser().getUserId() ) ) {
            findViewById(R.id.theme).setVisibility(View.GONE);
            findViewById(R.id.theme_divider).setVisibility(View.GONE);
        }
    }
}
