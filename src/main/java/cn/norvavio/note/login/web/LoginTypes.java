/*
 * Defines the string tag for each supported sign-in type and maps each tag to the string resource
 * that names it to the user. VerifyPhoneDialog looks up the label for the "qq" and "wechat" tags
 * when a second-step check fails.
 */
package cn.norvavio.note.login.web;

import cn.norvavio.note.R;

import java.util.HashMap;

public class LoginTypes {
    /**
     * These values are also compared against literal strings elsewhere, such as "qq" and "wechat"
     * in VerifyPhoneDialog. A value changed here without changing those literals would no longer
     * match them.
     */
    public static String qqLoginType = "qq";
    public static String wpsLoginType = "wps";
    public static String xiaomiLoginType = "xiaomi";
    public static String sinaLoginType = "sina";
    public static String wechatLoginType = "wechat";
    public static String googleLoginType = "google";
    public static String facebookLoginType = "facebook";
    public static String twitterLoginType = "twitter";
    public static String yahooLoginType = "yahoo";
    public static String dropboxLoginType = "dropbox";
    public static String chinanetLoginType = "chinanet";
    public static String chinaMobileLoginType = "china_mobile";
    public static String coremailEduLoginType = "coremailedu";

    /**
     * Keys are the values the fields hold when the class initializes. A tag with no entry makes
     * get return null, so callers that unbox the result to an int resource id need the tag to be
     * listed; for example, 13 tags give 13 entries.
     */
    public static HashMap<String, Integer> loginTypeLabels = new HashMap<String, Integer>();

    static {
        loginTypeLabels.put(qqLoginType, R.string.documentmanager_qing_setting_common_account_login_type_qq);
        loginTypeLabels.put(wpsLoginType, R.string.documentmanager_qing_setting_common_account_login_type_wps);
        loginTypeLabels.put(xiaomiLoginType, R.string.documentmanager_qing_setting_common_account_login_type_mi);
        loginTypeLabels.put(wechatLoginType, R.string.documentmanager_qing_setting_common_account_login_type_wechat);
        loginTypeLabels.put(sinaLoginType, R.string.documentmanager_qing_setting_common_account_login_type_sina);
        loginTypeLabels.put(googleLoginType, R.string.documentmanager_qing_setting_common_account_login_type_google);
        loginTypeLabels.put(facebookLoginType, R.string.documentmanager_qing_setting_common_account_login_type_facebook);
        loginTypeLabels.put(twitterLoginType, R.string.documentmanager_qing_setting_common_account_login_type_twitter);
        loginTypeLabels.put(yahooLoginType, R.string.documentmanager_qing_setting_common_account_login_type_yahoo);
        loginTypeLabels.put(dropboxLoginType, R.string.documentmanager_qing_setting_common_account_login_type_dropbox);
        loginTypeLabels.put(chinanetLoginType, R.string.public_chinanet);
        loginTypeLabels.put(chinaMobileLoginType, R.string.public_china_mobile);
        loginTypeLabels.put(coremailEduLoginType, R.string.public_coremailedu);
    }
}
