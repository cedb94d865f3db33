/*
 * Lets the user adjust note font size and line spacing with two seek bars while previewing the
 * result on sample text. onCreate first loads the four font settings and finds the views, then
 * applies theme colors, then sizes the preview. That order is needed because the later steps use
 * fields the first one assigns. Moving the font bar sets heading, title and body to one level, and
 * moving the spacing bar sets spacing; either move refreshes the preview. On back, the starting
 * body and spacing levels are compared with the current ones, and statistics are recorded for the
 * chosen values.
 */
package cn.norvavio.note.setting;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.material.MaterialBubbleSeekBar;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.edit.font.BodyFontSize;
import cn.norvavio.note.edit.font.FontSizeSetting;
import cn.norvavio.note.edit.font.HeadingFontSize;
import cn.norvavio.note.edit.font.SpacingFontSize;
import cn.norvavio.note.edit.font.TitleFontSize;

public class FontSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;//返回按钮
    private TextView previewTitle;//预览标题
    private TextView previewContent1;//预览正文1
    private TextView previewContent2;//预览正文2
    private ImageView smallFontIcon;//小字体标识
    private ImageView bigFontIcon;//大字体标识
    private ImageView smallSpacingIcon;//小间距标识
    private ImageView bigSpacingIcon;//大间距标识
    private MaterialBubbleSeekBar fontSeekBar;//字体调节seekbar
    private MaterialBubbleSeekBar spacingSeekBar;//间距调节seekbar
    private FontSizeSetting headingFontSize;// HeadingSize
    private FontSizeSetting titleFontSize;// TitleSize
    private FontSizeSetting bodyFontSize;// BodySize
    private FontSizeSetting spacingFontSize;// SpacingSize
    /**
     * Body level as stored when the screen opened, compared in onBackPressed to detect a change.
     */
    private int initialBodyLevel; // BodySize level
    /**
     * Spacing level as stored when the screen opened, compared in onBackPressed to detect a
     * change.
     */
    private int initialSpacingLevel; // SpacingSize level

    /**
     * Colors the title, back button, preview texts, seek bars and icons from the current theme;
     * every view field must already be assigned by startMainActivity.
     */
    private void startLoginActivity() {
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTextColor(ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        // The title bar shadow shows only in the default theme.
        findViewById(R.id.search_title_bar_shadow).setVisibility(ITheme.isDefaultTheme()? View.VISIBLE:View.GONE);
        backButton.setImageDrawable(ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        previewTitle.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        previewContent1.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        previewContent2.setTextColor(ITheme.getTxtColor(R.color.me_item_title_color, ITheme.TxtColor.one));
        fontSeekBar.setBarColor(ITheme.getFillingColor(R.color.font_setting_seekbar_color, ITheme.FillingColor.four));
        fontSeekBar.setBubbleDrawable(ITheme.getFillingDrawable(R.drawable.material_seek_bar_bubble, ITheme.FillingColor.nine));
        spacingSeekBar.setBarColor(ITheme.getFillingColor(R.color.font_setting_seekbar_color, ITheme.FillingColor.four));
        spacingSeekBar.setBubbleDrawable(ITheme.getFillingDrawable(R.drawable.material_seek_bar_bubble, ITheme.FillingColor.nine));
        smallFontIcon.setImageDrawable(ITheme.getFillingDrawable(R.drawable.font_setting_small_font, ITheme.FillingColor.six));
        bigFontIcon.setImageDrawable(ITheme.getFillingDrawable(R.drawable.font_setting_big_font, ITheme.FillingColor.six));
        smallSpacingIcon.setImageDrawable(ITheme.getFillingDrawable(R.drawable.font_setting_small_spacing, ITheme.FillingColor.six));
        bigSpacingIcon.setImageDrawable(ITheme.getFillingDrawable(R.drawable.font_setting_big_spacing, ITheme.FillingColor.six));
    }


    /**
     * Loads the four settings, finds the views, and sets both bars' starting ranks and listeners;
     * the font bar starts at the heading level, which onFontSizeChanged keeps equal to the title
     * and body levels.
     */
    private void startMainActivity() {
        //初始化
        headingFontSize = HeadingFontSize.loadFromPreferences();
        titleFontSize = TitleFontSize.loadFromPreferences();
        bodyFontSize = BodyFontSize.loadFromPreferences();
        spacingFontSize = SpacingFontSize.loadFromPreferences();

        // Kept as plain ints, so they hold the starting levels while setLevel later changes the
        // settings objects.
        initialBodyLevel = BodyFontSize.loadFromPreferences().getLevel();
        initialSpacingLevel = SpacingFontSize.loadFromPreferences().getLevel();

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        previewTitle = (TextView) findViewById(R.id.font_setting_preview_title);
        previewContent1 = (TextView) findViewById(R.id.font_setting_preview_content_1);
        previewContent2 = (TextView) findViewById(R.id.font_setting_preview_content_2);
        fontSeekBar = (MaterialBubbleSeekBar) findViewById(R.id.font_setting_font_seekbar);
        spacingSeekBar = (MaterialBubbleSeekBar) findViewById(R.id.font_setting_spacing_seekbar);
        smallFontIcon = (ImageView) findViewById(R.id.font_setting_small_font);
        bigFontIcon = (ImageView) findViewById(R.id.font_setting_big_font);
        smallSpacingIcon = (ImageView) findViewById(R.id.font_setting_small_spacing);
        bigSpacingIcon = (ImageView) findViewById(R.id.font_setting_big_spacing);
        fontSeekBar.setRank(headingFontSize.getLevel());
        spacingSeekBar.setRank(spacingFontSize.getLevel());
        // Each progress callback records a note_font event in addition to updating the level.
        fontSeekBar.addProgressListener(new MaterialBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, int rank) {
                onFontSizeChanged(progress);
                Statistics.recordEvent("note_font");
            }
        });
        spacingSeekBar.addProgressListener(new MaterialBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, int rank) {
                onSpacingChanged(progress);
                Statistics.recordEvent("note_font");
            }
        });
    }

    /**
     * Sizes the preview from the settings objects: heading size for the title, body size for both
     * paragraphs, and the spacing pixel size as both top padding and extra line spacing
     * (multiplier 1) for each paragraph.
     */
    private void applyStatusBar() {
        previewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headingFontSize.readFloatSize(this));
        previewContent1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyFontSize.readFloatSize(this));
        previewContent2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyFontSize.readFloatSize(this));
        previewContent1.setPadding(0, spacingFontSize.getPixelSize(this), 0, 0);
        previewContent2.setPadding(0, spacingFontSize.getPixelSize(this), 0, 0);
        previewContent1.setLineSpacing(spacingFontSize.getPixelSize(this), 1f);
        previewContent2.setLineSpacing(spacingFontSize.getPixelSize(this), 1f);
    }

    //根据拖动的条的位置来设置字体大小
    private void onFontSizeChanged(int fontSize) {
        // Maps bar progress 0 to 4 onto levels 1 to 5, e.g. progress 2 gives level 3, and any
        // other value falls to level 1; heading, title and body all take that level before the
        // preview refreshes.
        int newSetting = 4;
        switch (fontSize) {
            case 0:
                newSetting = 1;
                break;
            case 1:
                newSetting = 2;
                break;
            case 2:
                newSetting = 3;
                break;
            case 3:
                newSetting = 4;
                break;
            case 4:
                newSetting = 5;
                break;
            default:
                newSetting = 1;
                break;
        }
        headingFontSize.setLevel(newSetting);
        titleFontSize.setLevel(newSetting);
        bodyFontSize.setLevel(newSetting);
        applyStatusBar();
    }

    //根据拖动的条的位置来设置间距
    private void onSpacingChanged(int spacing) {
        // Same progress-to-level mapping as the font bar, applied only to spacing; e.g. progress 4
        // gives level 5.
        int newSetting = 4;
        switch (spacing) {
            case 0:
                newSetting = 1;
                break;
            case 1:
                newSetting = 2;
                break;
            case 2:
                newSetting = 3;
                break;
            case 3:
                newSetting = 4;
                break;
            case 4:
                newSetting = 5;
                break;
            default:
                newSetting = 1;
                break;
        }
        spacingFontSize.setLevel(newSetting);
        applyStatusBar();
    }


    /**
     * Finishes first, then records statistics only when the body or spacing level differs from its
     * starting value. Heading and title move together with body, so the body level stands for font
     * size. Levels 1 to 5 each have their own event name, and any other level records nothing.
     */
    @Override
    public void onBackPressed() {
        finish();

        if (bodyFontSize.getLevel() != initialBodyLevel || spacingFontSize.getLevel() != initialSpacingLevel) {
            switch (bodyFontSize.getLevel()) { //埋点
                case 1:
                    Statistics.recordEvent("note_font_size_fifteen");
                    break;
                case 2:
                    Statistics.recordEvent("note_font_size_sixteen");
                    break;
                case 3:
                    Statistics.recordEvent("note_font_size_seventeen");
                    break;
                case 4:
                    Statistics.recordEvent("note_font_size_eighteen");
                    break;
                case 5:
                    Statistics.recordEvent("note_font_size_nineteen");
                    break;
            }

            switch (spacingFontSize.getLevel()) { //埋点
                case 1:
                    Statistics.recordEvent("note_font_space_eight");
                    break;
                case 2:
                    Statistics.recordEvent("note_font_space_ten");
                    break;
                case 3:
                    Statistics.recordEvent("note_font_space_twelve");
                    break;
                case 4:
                    Statistics.recordEvent("note_font_space_fourteen");
                    break;
                case 5:
                    Statistics.recordEvent("note_font_space_sixteen");
                    break;
            }

        }

    }

    /**
     * Only the back button registers this listener; it routes through onBackPressed so the
     * statistics are recorded there too.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font_setting_activity);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        ITheme.applyBackground(findViewById(R.id.root));

        // Must come first: the next two calls read the views and settings it assigns.
        startMainActivity();
        startLoginActivity();
        applyStatusBar();
    }

}
