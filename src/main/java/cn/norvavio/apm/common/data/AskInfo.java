/*
 * Gson model of a token reply: the token, its expiry read from token_expire_at, and a strategy
 * made of nested string maps.
 */
package cn.norvavio.apm.common.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class AskInfo {
    @SerializedName("token_expire_at")
    @Expose
    public long tokenExpireAt;
    @Expose
    public String token;

    @Expose
    public HashMap<String, HashMap<String, String>> strategy;
}
