/*
 * Adapts GoogleSignInManager to the app's ThirdPartyLoginListener. signIn reports onStart, then
 * either reports not-installed at once or connects the manager. The inner callback maps success to
 * a token delivery tagged "google" and cancellation to onCancel. Errors go to onNotInstalled or
 * onError. The host activity must pass its results to handleActivityResult for the flow to finish.
 */
package cn.norvavio.note.login.third.google;

import android.app.Activity;
import android.content.Intent;

import cn.norvavio.note.login.state.ThirdPartyLoginListener;

public class GoogleSignInHelper {

    private GoogleSignInManager signInManager = new GoogleSignInManager();
    private ThirdPartyLoginListener loginCallback;
    private GoogleSignInCallback signInCallback = new GoogleSignInCallback() {

        @Override
        public void onSignInSuccess(String account, String accessToken) {
            // The ID token from the manager is delivered as the access token, and the other three
            // arguments are null.
            loginCallback.onTokenReceived("google", accessToken, null, null, null);
        }

        @Override
        public void onSignInCancelled() {
            loginCallback.onCancel();
        }

        @Override
        public void onSignInError(String errorStr) {
            // connection_error is the string the manager sends when the client fails to connect,
            // and it is reported as not installed. Any other error string, including an empty one,
            // goes to onError.
            if ("connection_error".equals(errorStr)) {
                loginCallback.onNotInstalled();
            } else {
                loginCallback.onError();
            }
        }
    };

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        signInManager.onActivityResult(requestCode, resultCode, data);
    }

    public void signIn(Activity activity, ThirdPartyLoginListener loginCallback, boolean notInstalled) {
        this.loginCallback = loginCallback;
        loginCallback.onStart();

        if (notInstalled) {
            this.loginCallback.onNotInstalled();
            return;
        }

        // Any exception while building or connecting the client is also reported as not installed.
        try {
            signInManager.connect(activity, signInCallback);

        } catch (Exception e) {
            this.loginCallback.onNotInstalled();
        }
    }
}
