/*
 * Holds a Gson-serializable snapshot of app and device facts, each under the key named by
 * @SerializedName. Build-derived fields and fixed defaults are set at construction. initialize or
 * initializeAll fills the app version, package, locale, channel, ids and display metrics from a
 * Context; until then those fields are null or zero. Every field carries @Expose, so a Gson
 * instance that requires the annotation still writes them all.
 */
package cn.norvavio.note.setting;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.DeviceUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = -4660261676023904968L;
    @SerializedName ("app_version")
    @Expose
    public String app_version;
    @SerializedName ("package_name")
    @Expose
    public String package_name;
    @SerializedName ("language")
    @Expose
    public String language;
    @SerializedName ("country")
    @Expose
    public String country;
    @SerializedName ("channel")
    @Expose
    public String channel;
    @SerializedName ("platform")
    @Expose
    public final String platform = "android";//平台-系统,如android
    @SerializedName ("osversion")
    @Expose
    public final String osversion = Build.VERSION.RELEASE;//系统版本
    /**
     * Holds the numeric API level, alongside the release string above.
     */
    @SerializedName ("osversion_int")
    @Expose
    public final int osversion_int = Build.VERSION.SDK_INT;
    @SerializedName ("dpi")
    @Expose
    public int dpi;//每英寸像素点
    /**
     * Density scale factor, e.g. 3.0 on a 480 dpi screen (480 / 160).
     */
    @SerializedName ("dip")
    @Expose
    public float dip;
    @SerializedName ("model")
    @Expose
    public String model = Build.MODEL;//品牌型号
    @SerializedName ("brand")
    @Expose
    public String brand = Build.BRAND;//品牌
    @SerializedName ("manufacturer")
    @Expose
    public String manufacturer = Build.MANUFACTURER;//生产商
    @SerializedName ("android_id")
    @Expose
    public String android_id = "";
    @SerializedName ("mac")
    @Expose
    public String mac = ""; //mac地址
    @SerializedName ("network_type")
    @Expose
    public String network_type = "2g";//网络类型
    @SerializedName ("screen_width")
    @Expose
    public int screen_width;//屏幕宽度
    @SerializedName ("screen_height")
    @Expose
    public int screen_height;//屏幕高度
    @SerializedName ("tzone")
    @Expose
    public String tzone = "+0800";
    /**
     * Offset in milliseconds: 8 h × 3600 s × 1000 = 28,800,000, the same offset that tzone's
     * "+0800" expresses.
     */
    @SerializedName ("tzone_offset")
    @Expose
    public int tzone_offset = 8 * 3600 * 1000;
    @SerializedName ("ip")
    @Expose
    public String ip = "";
    @SerializedName ("device_type")
    @Expose
    public String device_type;//设备类型
    @SerializedName ("ad_width")
    @Expose
    public int ad_width;
    @SerializedName ("ad_height")
    @Expose
    public int ad_height;
    @SerializedName ("device_id")
    @Expose
    public String device_id;
    @SerializedName ("device_screen_size")
    @Expose
    public int device_screen_size;
    /**
     * initAppInfo sets this to the same DeviceUtil id that initDeviceId stores in device_id.
     */
    @SerializedName ("uid")
    @Expose
    public String uid = "";


    /**
     * Masks out the size bits and returns one of the Configuration.SCREENLAYOUT_SIZE_* values,
     * e.g. 2 for SCREENLAYOUT_SIZE_NORMAL, or 0 when undefined.
     */
    public int getScreenSizeType(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public void initialize(Context context) {
        initializeAll(context, false);
    }

    /**
     * Fills app, id and display fields in that order. Each step reads the Context independently,
     * so the order does not change the values.
     */
    public void initializeAll(Context context, boolean forceNew) {
        initAppInfo(context);
        initDeviceId(context);
        initDisplayMetrics(context);
    }

    public void initAppInfo(Context context) {
        app_version = AppBase.getInstance().getAppVersion();
        package_name = context.getPackageName();
        // Takes language and country from the resources configuration's locale, e.g. "en" and
        // "US".
        Locale locale = context.getResources().getConfiguration().locale;
        language = locale.getLanguage();
        country = locale.getCountry();
        channel = AppBase.getInstance().getChannelName();
        uid = DeviceUtil.getDeviceId();
    }

    public void initDeviceId(Context context) {
        device_id = DeviceUtil.getDeviceId();
    }

    public void initDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // densityDpi is the integer density bucket and density its float scale. widthPixels and
        // heightPixels follow the current orientation, so they swap on rotation.
        dpi = displayMetrics.densityDpi;
        dip = displayMetrics.density;
        screen_width = displayMetrics.widthPixels;
        screen_height = displayMetrics.heightPixels;
        // Always "phone", whatever screen size the next line computes.
        device_type = "phone";
        device_screen_size = getScreenSizeType(context);
    }

}
