/*
 * Host hooks LoginPresenter uses for progress, errors, success, web login permission and region.
 */
package cn.norvavio.note.login.web;

public interface LoginOptions {
    void setLoading(boolean b);

    void showError(String msg);

    void onLoginSucceeded(String userId);

    boolean canUseWebLogin();

    String getRegion();
}
