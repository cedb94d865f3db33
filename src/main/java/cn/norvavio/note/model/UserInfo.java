/*
 * Carries one user's id, nickname, avatar and token, with JSON names Gson maps through
 * @SerializedName and @Expose, and fields matching the t_user columns. The extra getters return
 * the same fields under other names, so for example getSid, getSessionId, getUserName and getToken
 * always agree.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfo {
    /**
     * The value behind getUserId and getAccountId, matching t_user_id, the table key.
     */
    @Expose
    @SerializedName(value = "id")
    private String id;
    @Expose
    @SerializedName(value = "nick")
    private String nick;
    @Expose
    @SerializedName(value = "avatar")
    private String avatar;
    @Expose
    @SerializedName(value = "token")
    private String token;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    // Other names used by callers: userId/accountId = id, sessionId/sid/userName = token,
    // nickname = nick.

    public String getUserId() {
        return id;
    }

    public String getAccountId() {
        return id;
    }

    public String getSessionId() {
        return token;
    }

    public String getSid() {
        return token;
    }

    public String getUserName() {
        return token;
    }

    public String getNickname() {
        return nick;
    }

    /**
     * Writes the same nick field as setNick, so the last call of either wins.
     */
    public void setNickname(String nick) {
        this.nick = nick;
    }
}
