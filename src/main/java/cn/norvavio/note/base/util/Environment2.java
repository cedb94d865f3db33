/*
 * Derives feature switches from the default Locale on each call. isChinese checks the language
 * code, and isMainlandChina adds a country or script test. The overseas, CN-login and remind-tips
 * switches are built from those two, and the remaining switches are constants.
 */
package cn.norvavio.note.base.util;

import java.util.Locale;

/**
 * Locale and build checks that switch parts of the app on or off.
 */
public final class Environment2 {

    private Environment2() {
    }

    /**
     * True when the default locale's language is Chinese.
     */
    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * True for Chinese in mainland China (zh-CN, or Simplified Chinese without a country).
     */
    public static boolean isMainlandChina() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // zh-CN and zh-Hans give true, zh-TW and zh-Hant give false, and bare zh gives true
        // because its country is empty and it has no Hant script.
        return isChinese() && ("CN".equals(country) || (country.isEmpty() && !"Hant".equals(locale.getScript())));
    }

    public static boolean isOverseas() {
        return !isMainlandChina();
    }

    public static boolean isCnLoginEnabled() {
        return isMainlandChina();
    }

    /**
     * The overdue-reminders screen is part of every build.
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * The tips on keeping reminders alive are about Chinese vendor systems.
     */
    public static boolean isRemindTipsSupported() {
        return isChinese();
    }

    public static boolean isRemindTipsEnabled() {
        return isRemindTipsSupported();
    }

    public static boolean isThemeEnabled() {
        return true;
    }

    /**
     * This build talks to the release servers.
     */
    public static boolean isTestEnvironment() {
        return false;
    }
}
