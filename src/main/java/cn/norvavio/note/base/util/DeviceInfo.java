/*
 * Collects device facts: a stable device id, locale tags, model and OS strings, device-class
 * checks and storage sizes. getDeviceId reads the saved id from shared storage and calls
 * generateDeviceId only on a miss. That method builds an id from ANDROID_ID or random digits and
 * saves it, so later calls return the same value. The other methods read Build, the app
 * configuration or StatFs on every call and keep no state.
 */
package cn.norvavio.note.base.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import app.util2.HashUtils;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;

import java.util.Locale;
import java.util.Random;

public class DeviceInfo {

    /**
     * Hashes ANDROID_ID with md5 when it is usable. A null or empty ANDROID_ID gets an aaa prefix,
     * and one specific value gets a bbb prefix, each followed by 29 random digits. The result is
     * saved before returning, which is what keeps a random id the same on later runs.
     */
    private static String generateDeviceId() {
        Context context = AppBase.getInstance();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceId;

        if (androidId == null || androidId.length() == 0) {
            deviceId = "aaa" + randomDigits(29);
        } else {
            if (androidId.equals("9774d56d682e549c")) {
                deviceId = "bbb" + randomDigits(29);
            } else {
                deviceId = HashUtils.md5(androidId);
            }
        }

        PersistentsMgr.getSharedStorage().putStringValue(PersistentPublicKeys.DEVICE_ID, deviceId);
        return deviceId;
    }//end generateDeviceId()

    /**
     * Each digit comes from nextInt, reduced mod 10 and made non-negative, then used as an index
     * into sourceDigit, where index 0 is '1' and index 9 is '0'. For example, -37 gives -7, then
     * 7, then '8'.
     */
    private static String randomDigits(int length) {
        final char[] sourceDigit = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};

        Random rnd = new Random();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int m = rnd.nextInt();
            if (m == Integer.MIN_VALUE) {
                m = 0;
            }

            m = m % 10;
            m = Math.abs(m);

            int digitIndex = m % 10;
            sb.append(sourceDigit[digitIndex]);
        }//end for 
        return sb.toString();
    }//end randomDigits()

    /**
     * Maps the legacy codes iw, in and ji that Locale.getLanguage can return to he, id and yi.
     * Other codes pass through unchanged, and null stays null.
     */
    private static String normalizeLanguage(String language) {
        String result = null;

        if (language == null) {
            result = null;
        } else if ("iw".equals(language)) {
            result = "he";
        } else if ("in".equals(language)) {
            result = "id";
        } else if ("ji".equals(language)) {
            result = "yi";
        } else {
            result = language;
        }

        return result;
    }//end normalizeLanguage()

    /**
     * Joins the normalized language and the country with a hyphen; for example, language iw with
     * country IL gives he-IL.
     */
    public static String getLanguageTag(Locale locale) {
        String lang = DeviceInfo.normalizeLanguage(locale.getLanguage());
        if (lang != null) {
            String country = locale.getCountry();
            if (country != null) {
                lang = lang + "-" + country;
            }
        }

        return lang;
    }//end getLanguageTag(Locale)

    /**
     * True only when Build.BRAND equals amazon, ignoring case, and DisplayUtil reports a large
     * screen for the activity.
     */
    public static boolean isAmazonDevice(Activity context) {
        boolean result = false;
        if (Build.BRAND.equalsIgnoreCase("amazon")) {
            if (DisplayUtil.isLargeScreen(context)) {
                result = true;
            }
        }

        return result;
    }//end isAmazonDevice()

    /**
     * A missing or empty saved id triggers generation, which also stores the new id. So generation
     * runs only once, until the stored value is cleared.
     */
    public static String getDeviceId() {
        String savedId = PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.DEVICE_ID, null);
        if (TextUtils.isEmpty(savedId)) {
            return generateDeviceId();
        }

        return savedId;
    }//end getDeviceId()

    public static boolean isCompatDevice(Activity context) {
        return isSpecialDevice() || isAmazonDevice(context);
    }

    /**
     * Avoids repeating the maker when the model already starts with it, comparing in lower case.
     * Maker abc with model ABC 1 gives ABC 1; with model X1 it gives abc X1.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.getDefault()).startsWith(manufacturer.toLowerCase(Locale.getDefault()))) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }//end getDeviceName()

    public static String getOsVersion() {
        return "Android-" + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Uses the locale from the application's resource configuration, which can differ from
     * Locale.getDefault.
     */
    public static String getLocaleTag() {
        return DeviceInfo.getLanguageTag(AppBase.getInstance().getResources().getConfiguration().locale);
    }//end getLocaleTag()

    /**
     * && binds before ||, so the SDK check applies only to the first model prefix; the second
     * model name matches on any SDK level.
     */
    public static boolean isSpecialDevice(){
        return android.os.Build.VERSION.SDK_INT < 14 && android.os.Build.MODEL.startsWith(
                "ASUS Transformer Pad TF")
                || android.os.Build.MODEL.equals("EBEN T7");
    }

    /**
     * Bytes available to the app on the data partition: available blocks times block size. Both
     * values are held as long, so the product does not overflow an int.
     */
    public static long getAvailableInternalStorage() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * The same product with the total block count, giving the size of the whole data partition in
     * bytes.
     */
    public static long getTotalInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * External storage counterpart of the available-space method, measured at
     * Environment.getExternalStorageDirectory.
     */
    public static long getAvailableExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * External storage counterpart of the total-size method: total blocks times block size, in
     * bytes.
     */
    public static long getTotalExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        return totalBlocks * blockSize;
    }
}
