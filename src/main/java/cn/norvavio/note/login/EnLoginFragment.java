/*
 * Login screen for the en region: it supplies the en region code, its layout and the overseas
 * account server to BaseLoginFragment. A click on the overseas switch asks the host to show its
 * secondary fragment, and every other click falls through to the base handler.
 */
package cn.norvavio.note.login;

import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.ServerConfig;

public class EnLoginFragment extends BaseLoginFragment {

    public EnLoginFragment() {
    }

    @Override
    protected String getRegion(){
        return "en";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.login_en_fragment;
    }

    @Override
    protected String getWebBaseUrl() {
        return ServerConfig.accountServerEn;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.overseas_switch_layout:
                if (host == null) {
                    return;
                }
                host.showSecondaryFragment();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
