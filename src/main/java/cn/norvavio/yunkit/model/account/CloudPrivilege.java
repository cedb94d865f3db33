/*
 * One privilege entry from the server, holding total, time, effect and expiry values as longs.
 * Gson fills them from the annotated keys, and toString is the only way they are read.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudPrivilege extends YunData {

    /**
     * If a key is missing from the JSON, its field stays at zero.
     */
    @Expose
    @SerializedName("total")
    private long mTotal;

    @Expose
    @SerializedName("time")
    private long mTime;

    @Expose
    @SerializedName("effect_at")
    private long mEffectAt;

    @Expose
    @SerializedName("expire_at")
    private long mExpireAt;


    @Override
    public String toString() {
        return "CloudPrivilege{"
                + "mTotal=" + mTotal
                + ", mTime=" + mTime
                + ", mEffectAt=" + mEffectAt
                + ", mExpireAt=" + mExpireAt
                + '}';
    }
}
