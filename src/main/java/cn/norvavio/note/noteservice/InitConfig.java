/*
 * Holds the client's startup settings, read from JSON through Gson: the server addresses, the
 * debug flag, the log folder, and app and device values whose JSON keys are spelled like HTTP
 * header names. Each field has a plain getter and setter. The class does not check any of the
 * values.
 */
package cn.norvavio.note.noteservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InitConfig {

    @SerializedName("noteServerUrl")
    @Expose
    private String noteServerUrl;

    @SerializedName("accountServerUrl")
    @Expose
    private String accountServerUrl;

    @SerializedName("s3RedirectUrl")
    @Expose
    private String s3RedirectUrl;

    /**
     * A primitive field, so it stays false when the JSON omits "isDebug". The String fields stay
     * null instead.
     */
    @SerializedName("isDebug")
    @Expose
    private boolean isDebug;

    @SerializedName("logFolder")
    @Expose
    private String logFolder;

    /**
     * The key is all lower case ("appchannel"), so JSON written as "appChannel" would not fill
     * this field.
     */
    @SerializedName("appchannel")
    @Expose
    private String appChannel;

    @SerializedName("appversion")
    @Expose
    private String appVersion;

    @SerializedName("Device-Id")
    @Expose
    private String deviceId;

    @SerializedName("Device-Type")
    @Expose
    private String deviceType;

    @SerializedName("Device-Name")
    @Expose
    private String deviceName;

    @SerializedName("X-Platform")
    @Expose
    private String xPlatform;

    @SerializedName("Accept-Language")
    @Expose
    private String acceptLanguage;

    @SerializedName("X-Platform-Language")
    @Expose
    private String xPlatformLanguage;


    public String getNoteServerUrl() {
        return noteServerUrl;
    }

    public String getAccountServerUrl() {
        return accountServerUrl;
    }

    public String getS3RedirectUrl() {
        return s3RedirectUrl;
    }

    public String getLogFolder() {
        return logFolder;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getxPlatform() {
        return xPlatform;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public String getxPlatformLanguage() {
        return xPlatformLanguage;
    }

    /**
     * Named without the "get" prefix, so bean-style tools see the property as "debug" rather than
     * "isDebug".
     */
    public boolean isDebug() {
        return isDebug;
    }

    public void setNoteServerUrl(String noteServerUrl) {
        this.noteServerUrl = noteServerUrl;
    }

    public void setAccountServerUrl(String accountServerUrl) {
        this.accountServerUrl = accountServerUrl;
    }

    public void setS3RedirectUrl(String s3RedirectUrl) {
        this.s3RedirectUrl = s3RedirectUrl;
    }

    public void setLogFolder(String logFolder) {
        this.logFolder = logFolder;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setxPlatform(String xPlatform) {
        this.xPlatform = xPlatform;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public void setxPlatformLanguage(String xPlatformLanguage) {
        this.xPlatformLanguage = xPlatformLanguage;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }
}
