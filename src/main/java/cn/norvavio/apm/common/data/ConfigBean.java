/*
 * Carries local configuration strings, including account, device, app identity and encryption key
 * material, across Android Parcel boundaries. The parcel constructor and writeToParcel handle the
 * same eleven fields in the same order.
 */
package cn.norvavio.apm.common.data;

import android.os.Parcel;
import android.os.Parcelable;

// 本机配置信息
public class ConfigBean implements Parcelable {
    public String accountId;
    public String deviceId;     // device ID
    public String appVersion;
    public String channel;
    public String appId;
    public String abiType;
    public String aesKey;
    public String aesIV;
    public String encryptVersion;
    public String clientType;
    public String buildUUID;

    public ConfigBean() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A new field has to go at
     * the same position in both methods, or later values shift into the wrong fields.
     */
    protected ConfigBean(Parcel in) {
        accountId = in.readString();
        deviceId = in.readString();
        appVersion = in.readString();
        channel = in.readString();
        appId = in.readString();
        abiType = in.readString();
        aesKey = in.readString();
        aesIV = in.readString();
        encryptVersion = in.readString();
        clientType = in.readString();
        buildUUID = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a parcel and to allocate typed arrays.
     */
    public static final Creator<ConfigBean> CREATOR = new Creator<ConfigBean>() {
        @Override
        public ConfigBean createFromParcel(Parcel in) {
            return new ConfigBean(in);
        }

        @Override
        public ConfigBean[] newArray(int size) {
            return new ConfigBean[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(deviceId);
        dest.writeString(appVersion);
        dest.writeString(channel);
        dest.writeString(appId);
        dest.writeString(abiType);
        dest.writeString(aesKey);
        dest.writeString(aesIV);
        dest.writeString(encryptVersion);
        dest.writeString(clientType);
        dest.writeString(buildUUID);
    }
}
