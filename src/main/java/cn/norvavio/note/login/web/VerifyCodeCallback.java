/*
 * Relays results of the phone-verification path that startVerifyLogin starts. A received token
 * starts a VerifyTask for that account with code, address and country code, dropping tip.
 * onNotInstalled always opens website OAuth login.
 */
package cn.norvavio.note.login.web;

class VerifyCodeCallback extends LoginPresenter.LoginListener {
    final WebLoginPresenter presenter;

    VerifyCodeCallback(WebLoginPresenter presenter, String phone) {
        presenter.super(phone);
        this.presenter=presenter;
    }

    @Override
    public void onTokenReceived(String account, String code, String address, String tip, String countryCode) {
        presenter.new VerifyTask(account).executeIfAttached(code, address, countryCode);
    }

    @Override
    public void onNotInstalled() {
        presenter.loginHelper.goWebsiteOauthLogin();
    }
}
