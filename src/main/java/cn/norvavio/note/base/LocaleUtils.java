/*
 * Static helpers that split an underscore-separated locale string and prefix languages outside the
 * "cn" region.
 */
package cn.norvavio.note.base;

import android.text.TextUtils;

public class LocaleUtils {
    public static String getLocaleRegion(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return locale;
        }
        // Gives the second underscore-separated part, so "zh_cn" yields "cn" and "a_b_c" yields
        // "b". "en" is returned whole.
        return locale.contains("_") ? locale.split("_")[1] : locale;
    }

    public static String localizeLanguage(String language, String region) {
        // Exact, case-sensitive and null-safe check, so "CN" or null gives "en_" plus language.
        if (!TextUtils.equals(region, "cn")) {
            return "en_" + language;
        }
        return language;
    }

    public static boolean isPlainLocale(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return true;
        }
        return !locale.contains("_");
    }
}
