/*
 * Handles the privacy dialog raised by a button click. The policy link opens the policy screen.
 * Agreeing makes the fragment's login web view visible, if there is a fragment, and then starts
 * the same platform login the click would have started.
 */
package cn.norvavio.note.login.web;

import cn.norvavio.note.ProtocolDialog;
import cn.norvavio.note.me.PrivacyPolicyActivity;

class PrivacyConsentCallback implements ProtocolDialog.ProtocolListener {
    final ButtonClickListener clickListener;

    PrivacyConsentCallback(ButtonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onPolicyClick() {
        PrivacyPolicyActivity.start(clickListener.owner.activity);
    }

    @Override
    public void onAgree() {
        if (clickListener.owner.fragment != null) {
            clickListener.owner.fragment.setLoginWebVisible(true);
        }
        clickListener.owner.loginHelper.loginWithUrl(clickListener.owner.platformNames.get(clickListener.button), false);
    }
}
