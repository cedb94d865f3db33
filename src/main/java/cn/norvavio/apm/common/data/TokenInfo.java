/*
 * Gson model for token state: the token, a delay time, a count and a disable flag, with a toString
 * for logging.
 */
package cn.norvavio.apm.common.data;

import com.google.gson.annotations.Expose;

public class TokenInfo {
    @Expose
    public String token;
    @Expose
    public long delayTime;
    @Expose
    public int count;

    @Expose
    public boolean disable;

    @Override
    public String toString() {
        return "TokenInfo{" +
                "token='" + token + '\'' +
                ", delayTime=" + delayTime +
                ", count=" + count +
                ", disable=" + disable +
                '}';
    }
}
