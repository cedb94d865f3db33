/*
 * Lets login screens read overlay and focus state and flip between the two login fragments.
 */
package cn.norvavio.note.login;

import android.view.View;

/**
 * 定义了允许控制登录页面切换行为的接口
 */
public interface LoginViewSwitcher {

    boolean isOverlayShown();

    void showPrimaryFragment();

    void showSecondaryFragment();

    View getCurrentFocus();
}
