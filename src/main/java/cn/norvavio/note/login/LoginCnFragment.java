/*
 * Supplies China-region settings (region code, layout, server host) to the shared login base, and
 * sends taps on the overseas switch to the login callback.
 */
package cn.norvavio.note.login;

import android.view.View;

import cn.norvavio.note.R;

public class LoginCnFragment extends LoginBaseFragment {

    @Override
    protected String getRegionCode() {
        return "cn";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_cn_fragment;
    }

    @Override
    protected String getServerHost() {
        return cn.norvavio.note.base.ServerConfig.CN_SERVER_HOST;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.overseas_switch_layout) {
            // With no callback set, the tap does nothing.
            if(loginCallback == null) {
                return;
            }
            loginCallback.switchToOverseas();
        } else {
            // Other views keep the base handling.
            super.onClick(v);
        }
    }
}
