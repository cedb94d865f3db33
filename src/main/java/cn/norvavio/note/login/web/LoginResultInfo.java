/*
 * Plain data holder for a login result: an access token, user id, nickname and success flag, each
 * read and written through its own getter and setter with no checks.
 */
package cn.norvavio.note.login.web;

/**
 * 登陆成功后返回的用户信息
 *
 */
public class LoginResultInfo{
	private String accessToken;
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	private String nickname;
	private String userId;
	/**
	 * Stays false until setSuccess(true) is called, since a boolean field defaults to false.
	 */
	private boolean success;
	
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public boolean isSuccess() {
		return success;
	}
	
}
