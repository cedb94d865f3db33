/*
 * Click handler for one third-party login button. It either asks for privacy consent first or
 * starts the web login for that button's platform.
 */
package cn.norvavio.note.login.web;

import android.view.View;

import cn.norvavio.note.ProtocolDialog;

class ButtonClickListener implements View.OnClickListener {
    final ThirdLoginButtons owner;
    final ThirdButton button;

    ButtonClickListener(ThirdLoginButtons owner, ThirdButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // 未同意隐私协议时先弹出协议对话框
        if (owner.fragment == null || !owner.fragment.resetLoginViews()) {
            ProtocolDialog protocolDialog = new ProtocolDialog(owner.activity);
            protocolDialog.setListener(new PrivacyConsentCallback(this));
            protocolDialog.show();
            return;
        }
        // The platform key comes from owner.platformNames, so WEIBO maps to "sina", and isCnLogin
        // is passed as false.
        owner.loginHelper.loginWithUrl(owner.platformNames.get(button), false);
    }
}
