/*
 * Gives the base login screen the overseas layout, the "en" region code and the overseas base URL,
 * and turns clicks on the region switch into a host switchRegion() call.
 */
package cn.norvavio.note.login;

import android.view.View;

import cn.norvavio.note.R;

import config.HostConfig;

public class LoginEnFragment extends LoginBaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.login_en_fragment;
    }

    @Override
    protected String getRegion() {
        return "en";
    }

    @Override
    protected String getBaseUrl() {
        return HostConfig.OVERSEAS_URL;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.overseas_switch_layout) {
            if (this.host != null) {
                this.host.switchRegion();
            }
        } else {
            super.onClick(v);
        }
    }
}
