/*
 * Lists the third-party sign-in choices the login pages can show.
 */
package cn.norvavio.note.login.web;

/**
 * The third-party sign-in buttons of the login pages.
 */
public enum ThirdButton {
    QQ, WEIXIN, XIAOMI, WEIBO, EMAIL, GOOGLE, FACEBOOK, DROPBOX, TWITTER
}
