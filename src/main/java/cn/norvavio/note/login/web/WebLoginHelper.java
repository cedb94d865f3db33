/*
 * Stores the last login profile in shared storage under four keys and reads it back, with an empty
 * string for each unset value. saveLoginProfile splits the login mode into a type and an optional
 * email or phone value, also writes the type under a public key, and records a statistics event.
 * getThirdButtonByType turns a stored type into a button, but only when LoginWebHelper reports
 * support. loadAvatar loads the avatar with Glide and shows it clipped to a circle.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.sharedstorage.SharedStorage;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.yunkit.model.account.UserProfile;

public class WebLoginHelper {
    /**
     * Fetched once, when the class loads.
     */
    private static SharedStorage prefs = PersistentsMgr.getSharedStorage();

    /**
     * Returns b when c equals LoginWebHelper.isSupported(), otherwise null; with c true, as all
     * callers pass, b comes back only if support is reported.
     */
    private static ThirdButton checkThirdButton(boolean c, ThirdButton b) {
        return (!c || LoginWebHelper.isSupported()) && (c || !LoginWebHelper.isSupported()) ? b : null;
    }

    /**
     * type must not be null, since a switch on a null String throws; unknown types, including the
     * empty default, give null.
     */
    public static ThirdButton getThirdButtonByType(String type) {
        switch (type) {
            case "wechat":
                return checkThirdButton(true, ThirdButton.WEIXIN);
            case "xiaomi":
                return checkThirdButton(true, ThirdButton.XIAOMI);
            case "qq":
                return checkThirdButton(true, ThirdButton.QQ);
            case "sina":
                return checkThirdButton(true, ThirdButton.WEIBO);
        }

        return null;
    }

    /**
     * Removes all four profile keys; an exception is printed and stops the remaining removals.
     */
    public static void clearLoginInfo() {
        try {
            prefs.remove("user_avatar_url");
            prefs.remove("user_login_email_or_phone");
            prefs.remove("user_name");
            prefs.remove("user_login_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null profile is ignored; any exception, such as from a null loginmode, is printed, and
     * keys written before it stay written.
     */
    public static void saveLoginProfile(UserProfile userProfile) {
        if (userProfile == null) return;

        try {
            prefs.putString("user_name", userProfile.nickname);
            prefs.putString("user_avatar_url", userProfile.pic);
            // "phone:123" stores type "phone" and value "123"; "wechat" has no colon, so the value
            // is stored as "".
            String[] strCuts = userProfile.loginmode.split(":");
            String loginType = strCuts[0];
            prefs.putString("user_login_type", loginType);
            if (strCuts.length > 1) {
                prefs.putString("user_login_email_or_phone", strCuts[1]);
            } else {
                prefs.putString("user_login_email_or_phone", "");
            }
            // The type is also written under the public LOGIN_TYPE key.
            PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.LOGIN_TYPE, loginType);
            // record event
            if ("wechat".equals(loginType)) {
                Statistics.recordEvent("login_by_wechat");
            } else if ("wps".equals(loginType) || "phone".equals(loginType)) {
                Statistics.recordEvent("login_by_wps");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the placeholder while loading and then sets the bitmap, center-cropped and drawn as a
     * circle.
     */
    public static void loadAvatar(String avatarUrl, final ImageView imageView, final Activity activity) {
        com.bumptech.glide.BitmapTypeRequest<String> request = com.bumptech.glide.Glide.with(activity).load(avatarUrl).asBitmap();
        request.centerCrop();
        request.placeholder(R.drawable.public_unlogin_avatar_big);
        request.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Without resources the bitmap is not set and the view keeps what it
                        // shows.
                        if (activity.getResources() == null)
                            return;

                        androidx.core.graphics.drawable.RoundedBitmapDrawable circularBitmapDrawable =
                                androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    public static String getAvatarUrl() {
        return prefs.getString("user_avatar_url", "");
    }

    public static String getEmailOrPhone() {
        return prefs.getString("user_login_email_or_phone", "");
    }

    /**
     * Returns "" when nothing is stored; LoginNewCnFragment compares the result without a null
     * check.
     */
    public static String getLoginType() {
        return prefs.getString("user_login_type", "");
    }

    public static String getUserName() {
        return prefs.getString("user_name", "");
    }
}
