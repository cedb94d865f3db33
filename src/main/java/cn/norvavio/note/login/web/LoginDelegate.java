/*
 * Callbacks a login flow offers to the web login controller; LoginPresenter implements them and
 * passes itself to LoginWebController.
 */
package cn.norvavio.note.login.web;

public interface LoginDelegate {
    void login(String loginUrl);

    void startVerifyLogin(String errorCode);

    void setLoading(boolean b);

    void handleLoginToken(boolean success, String message);

    void loginWithThirdParty(String loginUrl, boolean used);

    void release();

    void startAccountLogin();
}
