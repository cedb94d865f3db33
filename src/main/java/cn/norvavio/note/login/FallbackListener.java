/*
 * Retry callback; the login fragment answers it by closing its web login view.
 */
package cn.norvavio.note.login;

public interface FallbackListener {

    void onRetry();
}
