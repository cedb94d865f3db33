/*
 * Relays results of the account-login path that startThirdLogin starts back into the presenter. A
 * received token starts a ThirdPartyLoginTask with the presenter's account as read at that moment.
 * onNotInstalled falls back to a password-mode CachedLoginTask.
 */
package cn.norvavio.note.login.web;

/**
 * 登录过程回调
 *
 */
class AccountLoginCallback extends LoginPresenter.LoginListener {
    final WebLoginPresenter presenter;
    final String type;

    AccountLoginCallback(WebLoginPresenter p, String phone, String type) {
        // The qualified super call makes p the enclosing presenter of this inner LoginListener.
        p.super(phone);
        this.presenter = p;
        this.type = type;
    }

    @Override
    public void onTokenReceived(String userType, String nickname, String openid, String sigin, String accessToken) {
        // Task params are account, userType, nickname, openid, accessToken; sigin is not
        // forwarded.
        presenter.new ThirdPartyLoginTask().executeIfAttached(presenter.account, userType, nickname,openid, accessToken);
    }

    @Override
    public void onNotInstalled() {
        presenter.new CachedLoginTask(true).executeIfAttached(type, presenter.account);
    }
}
