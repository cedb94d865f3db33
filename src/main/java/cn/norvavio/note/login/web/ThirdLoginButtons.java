/*
 * Builds the list of third-party login buttons inside a FrameLayout. The constructor fills
 * per-button resource maps and a platform-key map. Callers then add buttons in the order wanted
 * and call attachToContainer, which clears the container and inflates one 44 dp row per added
 * button. Each row gets a ButtonClickListener that holds this object and reads activity,
 * loginHelper, fragment and platformNames only when clicked, so setFragment can be called at any
 * time before a click.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ThirdLoginButtons {
    /**
     * Maps keyed by button. Icon, background, text and both divider colors are read without a null
     * check when rendering, while text color and icon background are optional.
     */
    public HashMap<ThirdButton, Integer> iconResIds = new HashMap<>();
    public HashMap<ThirdButton, String> platformNames = new HashMap<>();
    public HashMap<ThirdButton, Integer> textResIds = new HashMap<>();
    public HashMap<ThirdButton, Integer> textColors = new HashMap<>();
    public HashMap<ThirdButton, Integer> backgroundResIds = new HashMap<>();
    public HashMap<ThirdButton, Integer> dividerDeepColors = new HashMap<>();
    public HashMap<ThirdButton, Integer> dividerShallowColors = new HashMap<>();
    /**
     * Nothing is put into iconBgResIds here, so the icon background stays unchanged unless a
     * caller adds entries before rendering.
     */
    public HashMap<ThirdButton, Integer> iconBgResIds = new HashMap<>();

    /**
     * Buttons to render, in insertion order; a button added twice is rendered twice.
     */
    ArrayList<ThirdButton> buttons;
    FrameLayout container;
    Activity activity;
    LoginWebHelper loginHelper;
    LoginNewCnFragment fragment;

    public ThirdLoginButtons(Activity activity, LoginWebHelper loginHelper) {
        iconResIds.put(ThirdButton.QQ, R.drawable.home_roaming_login_qq);
        iconResIds.put(ThirdButton.WEIXIN, R.drawable.home_roaming_login_wechat);
        iconResIds.put(ThirdButton.XIAOMI, R.drawable.home_roaming_login_xiaomi);
        iconResIds.put(ThirdButton.WEIBO, R.drawable.home_roaming_login_weibo);

        // isSupported always returns true, so EMAIL always gets the phone icon.
        if (LoginWebHelper.isSupported()) {
            iconResIds.put(ThirdButton.EMAIL, R.drawable.home_roaming_login_phone);
        }
        platformNames.put(ThirdButton.QQ, "qq");
        platformNames.put(ThirdButton.WEIXIN, "wechat");
        platformNames.put(ThirdButton.XIAOMI, "xiaomi");
        platformNames.put(ThirdButton.WEIBO, "sina");
        // GOOGLE, FACEBOOK, DROPBOX and TWITTER get a platform key here but no icon, text,
        // background or divider entries.
        platformNames.put(ThirdButton.GOOGLE, "google");
        platformNames.put(ThirdButton.FACEBOOK, "facebook");
        platformNames.put(ThirdButton.DROPBOX, "dropbox");
        platformNames.put(ThirdButton.TWITTER, "twitter");
        platformNames.put(ThirdButton.EMAIL, "wps");

        // Only QQ, WEIXIN, XIAOMI and WEIBO have an entry in every map that renderButtons unboxes
        // directly. Any button added for rendering needs all of these entries.
        textResIds.put(ThirdButton.QQ, R.string.public_login_button_qq);
        textResIds.put(ThirdButton.WEIXIN, R.string.public_login_button_weixin);
        textResIds.put(ThirdButton.XIAOMI, R.string.public_login_button_xiaomi);
        textResIds.put(ThirdButton.WEIBO, R.string.public_login_button_weibo);

        backgroundResIds.put(ThirdButton.QQ, R.drawable.home_login_round_ripple_third_button_qq);
        backgroundResIds.put(ThirdButton.WEIXIN, R.drawable.home_login_round_ripple_third_button_weixin);
        backgroundResIds.put(ThirdButton.XIAOMI, R.drawable.home_login_round_ripple_third_button_xiaomi);
        backgroundResIds.put(ThirdButton.WEIBO, R.drawable.home_login_round_ripple_third_button_sina);
        backgroundResIds.put(ThirdButton.EMAIL, R.drawable.home_login_native_button_bg);

        dividerDeepColors.put(ThirdButton.QQ, R.color.home_login_button_divider_qq);
        dividerDeepColors.put(ThirdButton.WEIXIN, R.color.home_login_button_divider_weixin);
        dividerDeepColors.put(ThirdButton.XIAOMI, R.color.home_login_button_divider_xiaomi);
        dividerDeepColors.put(ThirdButton.WEIBO, R.color.home_login_button_divider_weibo);

        dividerShallowColors.put(ThirdButton.QQ, R.color.home_login_button_divider_shallow_qq);
        dividerShallowColors.put(ThirdButton.WEIXIN, R.color.home_login_button_divider_shallow_weixin);
        dividerShallowColors.put(ThirdButton.XIAOMI, R.color.home_login_button_divider_shallow_xiaomi);
        dividerShallowColors.put(ThirdButton.WEIBO, R.color.home_login_button_divider_shallow_weibo);

        // Only EMAIL overrides the row text color; other rows keep the layout's color.
        textColors.put(ThirdButton.EMAIL, R.color.home_roaming_login_button_text_color);

        buttons = new ArrayList<ThirdButton>();
        this.activity = activity;
        this.loginHelper = loginHelper;
    }

    private void renderButtons() {
        // Clearing first means that attaching again renders the current list rather than appending
        // it to the old rows.
        container.removeAllViews();
        final LayoutInflater inflater = activity.getLayoutInflater();
        for (ThirdButton button : buttons) {
            View thisButton = inflater.inflate(R.layout.public_login_third_button, null);
            // Rows are 44 dp tall and full width. As children of a FrameLayout they are stacked at
            // the same spot unless their gravity places them apart.
            FrameLayout.LayoutParams containerLayoutParams =
                    new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            DisplayUtil.dpToPx(activity, 44));
            // QQ and GOOGLE pin to the top, and WEIXIN and FACEBOOK to the bottom. Any other type
            // keeps the unspecified default gravity of the layout params.
            switch (button) {
                case QQ:
                case GOOGLE:
                    containerLayoutParams.gravity = Gravity.TOP;
                    break;
                case WEIXIN:
                case FACEBOOK:
                    containerLayoutParams.gravity = Gravity.BOTTOM;
                    break;
            }
            thisButton.setLayoutParams(containerLayoutParams);
            thisButton.setBackgroundResource(backgroundResIds.get(button));
            ImageView icon = (ImageView) thisButton.findViewById(R.id.login_third_btn_icon);
            TextView text = (TextView) thisButton.findViewById(R.id.login_third_btn_name);
            View dividerDeep = thisButton.findViewById(R.id.divider_deep);
            View dividerShallow = thisButton.findViewById(R.id.divider_shallow);
            icon.setImageResource(iconResIds.get(button));
            text.setText(textResIds.get(button));
            // The map values are color resource ids, resolved to color ints through the activity's
            // resources.
            dividerDeep.setBackgroundColor(activity.getResources().getColor(dividerDeepColors.get(button)));
            dividerShallow.setBackgroundColor(activity.getResources().getColor(dividerShallowColors.get(button)));
            if (textColors.get(button) != null) {
                text.setTextColor(activity.getResources().getColor(textColors.get(button)));
            }
            if (iconBgResIds.get(button) != null) {
                thisButton.findViewById(R.id.login_third_btn_icon_bg).setBackgroundResource(iconBgResIds.get(button));
            }
            // The listener holds this object and the button, so the platform key is resolved at
            // click time.
            thisButton.setOnClickListener(new ButtonClickListener(this, button));
            container.addView(thisButton);
        }
    }

    /**
     * Must follow all addButton calls, because buttons added later are not shown until this is
     * called again.
     */
    public void attachToContainer(FrameLayout frame) {
        this.container = frame;
        renderButtons();
    }

    public void setFragment(LoginNewCnFragment fragment) {
        this.fragment = fragment;
    }

    public void addButton(ThirdButton third) {
        buttons.add(third);
    }
}
