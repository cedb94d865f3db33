/*
 * Relays results of the path that loginWithThirdParty starts. A received token runs LoginTypeTask
 * in its "third_party_login" branch. onNotInstalled sends VIP callers to website OAuth login and
 * all others to a CachedLoginTask without password.
 */
package cn.norvavio.note.login.web;

class ThirdPartyLoginCallback extends LoginPresenter.LoginListener {
    final WebLoginPresenter presenter;
    final boolean autoLogin;
    final String type;

    ThirdPartyLoginCallback(WebLoginPresenter p, String phone, boolean isVip, String type) {
        p.super(phone);
        this.presenter = p;
        this.autoLogin = isVip;
        this.type = type;
    }

    @Override
    public void onTokenReceived(String appId, String appOpt, String openId, String accessToken, String picExt) {
        // accessToken goes last as the optional sixth param, so registerUser receives ("", appId,
        // appOpt, openId, picExt, accessToken).
        presenter.new LoginTypeTask().executeIfAttached("third_party_login", appId,appOpt, openId, picExt, accessToken);
    }


    @Override
    public void onNotInstalled() {
        if (autoLogin) {
            presenter.loginHelper.goWebsiteOauthLogin();
        } else {
            // With withPassword false the task reads only params[0], so passing type alone is
            // enough.
            presenter.new CachedLoginTask(false).executeIfAttached(type);
        }
    }
}
