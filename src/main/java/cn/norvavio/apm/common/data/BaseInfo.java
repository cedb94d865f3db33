/*
 * Builds the device, app and session fields sent with each report, which Gson serializes under the
 * short names in SerializedName. create takes app identity from the dynamic config and device and
 * locale values from the Android runtime. It copies duration and the inner-release flag straight
 * from the caller. Fields that create does not set, such as userAgent, traceId and
 * versionGrayMark, stay null.
 */
package cn.norvavio.apm.common.data;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.norvavio.apm.common.core.AppActiveDelegate;
import cn.norvavio.apm.common.core.IDynamicConfig;
import cn.syvofen.support.base.utils.KNetwork;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import cn.norvavio.note.base.util.DisplayUtil;

public class BaseInfo {
    @Expose
    @SerializedName("_aid")
    public String accountId;
    @Expose
    @SerializedName("_did")
    public String deviceId;
    @Expose
    @SerializedName("_av")
    public String appVersion;
    @Expose
    @SerializedName("_ch")
    public String channel;
    @Expose
    @SerializedName("_sv")
    public String sdkVer;       // SDK版本
    @Expose
    @SerializedName("_appid")
    public String appId;
    @Expose
    @SerializedName("_brand")
    public String brand;
    @Expose
    @SerializedName("_os")
    public String os;           // 操作系统
    @Expose
    @SerializedName("_ov")
    public String osVer;        // 操作系统版本号
    @Expose
    @SerializedName("_screen")
    public String screen;       // 设备屏幕分辨率 xxx*xxx
    @Expose
    @SerializedName("_lang")
    public String lang;         // 操作系统语言
    @Expose
    @SerializedName("_reg")
    public String region;       // 地域信息
    @Expose
    @SerializedName("_pid")
    public String processId;
    @Expose
    @SerializedName("_tid")
    public String threadId;
    @Expose
    @SerializedName("_carrier")
    public String carrier;      // 运营商
    @Expose
    @SerializedName("_network")
    public String network;      // 网络类型
    @Expose
    @SerializedName("_at")
    public String appType;
    @Expose
    @SerializedName("_ua")
    public String userAgent;
    @Expose
    @SerializedName("_traceid")
    public String traceId;
    @Expose
    @SerializedName("_bg")
    public boolean background;  // 是否在后台
    @Expose
    @SerializedName("_vgm")
    public String versionGrayMark; // 灰度标签
    @Expose
    @SerializedName("_iir")
    public boolean isInnerRelease;  // 内测版
    @Expose
    @SerializedName("_duration")
    public long duration;
    @Expose
    @SerializedName("_gid")
    public String globalID;
    @Expose
    @SerializedName("_uuid")
    public String buildUUID;
    @Expose
    @SerializedName("_biz")
    public String business;

    /**
     * Every value is read once at call time, so the result is a snapshot. Process, thread, network
     * and foreground state are those of the calling thread at that moment.
     */
    public static BaseInfo create(Context context, IDynamicConfig config, long duration, boolean isInnerRelease) {
        DisplayMetrics dm = DisplayUtil.getDisplayMetrics(context);
        BaseInfo info = new BaseInfo();
        // With a config, the default passed is an empty string. With no config, every
        // config-derived field is null, and Gson omits null fields by default.
        info.accountId = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_account_id.name(), "") : null;
        info.deviceId = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_device_id.name(), "") : null;
        info.appVersion = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_app_version.name(), "") : null;
        info.appType = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_client_type.name(), "") : null;
        info.channel = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_channel.name(), "") : null;
        // The SDK version is a fixed literal and is not read from config.
        info.sdkVer = "1.0.0";
        info.appId = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_app_id.name(), "") : null;
        info.buildUUID = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_build_uuid.name(), "") : null;
        info.business = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_business.name(), "") : null;
        info.globalID = config != null ? config.getString(IDynamicConfig.CommonConfigEnum.config_global_id.name(), "") : null;

        info.brand = Build.BRAND;
        info.os = "android";
        info.osVer = android.os.Build.VERSION.RELEASE;
        // The ids come from the thread that calls create, so a report built on a worker thread
        // records that worker's id.
        info.processId = String.valueOf(android.os.Process.myPid());
        info.threadId = String.valueOf(android.os.Process.myTid());
        info.duration = duration;
        // Width is written before height, so metrics of 1080 by 2340 give "1080*2340".
        info.screen = dm.widthPixels + "*" + dm.heightPixels;
        // Stores the enum constant's name.
        info.network = KNetwork.getNetworkType(context).name();
        // Language here and region below both come from the JVM default locale, so zh_CN gives
        // "zh" and "CN".
        info.lang = Locale.getDefault().getLanguage();
        // Carrier is an empty string rather than null, so the _carrier key still appears in the
        // serialized output.
        info.carrier = "";
        // This is the inverse of the app-active flag, so it is true when AppActiveDelegate reports
        // the app as inactive.
        info.background = !AppActiveDelegate.INSTANCE.isActive();
        info.region = Locale.getDefault().getCountry();
        info.isInnerRelease = isInnerRelease;

        return info;
    }

    @Override
    public String toString() {
        // This text is for debugging only. Its labels differ from the serialized names (for
        // example, _account_id here versus _aid in JSON), and it leaves out several fields such as
        // business and globalID.
        return "{" +
                "_account_id='" + accountId + '\'' +
                ", _device_id='" + deviceId + '\'' +
                ", _app_version='" + appVersion + '\'' +
                ", _channel='" + channel + '\'' +
                ", _app_type='" + appType + '\'' +
                ", _sdk_ver='" + sdkVer + '\'' +
                ", _app_id='" + appId + '\'' +
                ", _brand='" + brand + '\'' +
                ", _os='" + os + '\'' +
                ", _os_ver='" + osVer + '\'' +
                ", _process_id='" + processId + '\'' +
                ", _thread_id='" + threadId + '\'' +
                ", _duration=" + duration +
                ", _screen='" + screen + '\'' +
                ", _network='" + network + '\'' +
                ", _lang='" + lang + '\'' +
                ", _carrier='" + carrier + '\'' +
                ", _background=" + background +
                ", isInnerRelease=" + isInnerRelease +
                ", buildUUID=" + buildUUID +
                ", _region='" + region;
    }
}
