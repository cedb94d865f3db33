package cn.norvavio.note.login.third.google;

/**
 * Base callback whose methods do nothing by default, so subclasses override only the sign-in
 * outcomes they need.
 */
public abstract class GoogleSignInCallback {

    public void onSignInSuccess(String account, String accessToken) {
        // do nothing
    }

    public void onSignInCancelled() {
        // do nothing
    }

    public void onSignInError(String errorStr) {
        // do nothing
    }
}
