package cn.norvavio.note.login.web;

/**
 * Callbacks of a login flow; LoginPresenter implements login and leaves the rest to subclasses.
 */
public interface LoginDelegate {
    void login(String loginUrl);

    void onVerify(String errorCode);

    void setLoading(boolean b);

    void onLoginResult(boolean success, String message);

    void openLoginUrl(String loginUrl, boolean used);

    void onRegisterSuccess();

    void onLoginStart();
}
