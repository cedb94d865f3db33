/*
 * Runs one Google sign-in through GoogleApiClient. connect stores the callback, builds a client
 * that asks for an ID token and the email, and starts connecting. Once connected,
 * GoogleConnectionCallbacks signs out any previous account, and when that finishes SignOutCallback
 * opens the account picker with request code 9001. The host must forward onActivityResult, which
 * turns the returned intent into success, cancellation or error on the stored callback. disconnect
 * uses apiClient, so it has to follow connect.
 */
package cn.norvavio.note.login.third.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.LogUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleSignInManager {
	
	/**
	 * Set by connect and cleared by disconnect. The nested callbacks read it through the manager.
	 */
	GoogleApiClient apiClient;
	/**
	 * Every result path checks this for null, so outcomes that arrive after disconnect are
	 * dropped.
	 */
	GoogleSignInCallback callback;

	public GoogleSignInManager() { }

	private void startSignInIntent(Activity activity) {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
		// 9001 must match the request code that onActivityResult filters on.
		activity.startActivityForResult(signInIntent, 9001);
	}

	private void handleSignInResult(GoogleSignInResult result) {
        LogUtils.appendLog("handleSignInResult:" + result.isSuccess(), AppBase.getInstance());

        // The outcome is split three ways: success, status 12501 treated as cancellation, and
        // anything else treated as an error.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            if (null != callback) {
                // The email is reported as the account name, and the ID token is what callers
                // receive as the token.
                callback.onSignInSuccess(acct.getEmail(), acct.getIdToken());
            }

        } else if (12501 == result.getStatus().getStatusCode()) {
            // sign_in_cancelled
            if (null != callback) {
                callback.onSignInCancelled();
            }

        } else {
            // Other failures become "code:message" text. For example, status 7 with a null message
            // yields "7:null".
            String errorStr = result.getStatus().getStatusCode() + ":" + result.getStatus().getStatusMessage();
            
            if (null != callback) {
                callback.onSignInError(errorStr);
            }
        }
    }
	
    public void disconnect() {
    	// If connect was never called, apiClient is still null and this line throws.
    	apiClient.disconnect();
    	this.apiClient = null;
    	this.callback = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so a host can forward all of its results
        // here.
        if (requestCode == 9001) {
        	GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    public void connect(final Activity activity, GoogleSignInCallback callback) {
        this.callback = callback;

        GoogleSignInOptions.Builder 
        builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

        // The ID token requested here is the token reported on success, and requestEmail makes
        // getEmail available.
        builder.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        builder.requestEmail();

        GoogleSignInOptions gso = builder.build();

        GoogleApiClient.Builder 
        apiClientBuilder = new GoogleApiClient.Builder(activity);

        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        // Connection failures report the fixed string connection_error, which GoogleSignInHelper
        // maps to not installed.
        apiClientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                LogUtils.appendLog(result.toString(), activity);

                if (GoogleSignInManager.this.callback != null) {
                    GoogleSignInManager.this.callback.onSignInError("connection_error");
                }
            }
        });

        apiClientBuilder.addConnectionCallbacks(new GoogleConnectionCallbacks(this, activity));

        apiClient = apiClientBuilder.build();

        if (apiClient.isConnected() || apiClient.isConnecting())
            return;

        apiClient.connect();
    }

    /**
     * Runs after the sign-out completes and ignores its status. Only then does it open the picker,
     * so a previously signed-in account is cleared first instead of being reused.
     */
    static class SignOutCallback implements ResultCallback<Status> {
        final GoogleConnectionCallbacks connection;

        SignOutCallback(GoogleConnectionCallbacks connection) {
            this.connection = connection;
        }

        @Override
        public void onResult(Status status) {
            LogUtils.appendLog("signOut:onResult:" + status, connection.activity);
            connection.manager.startSignInIntent(connection.activity);
        }
    }

    /**
     * Holds the manager and the activity, so the sign-out result can start the picker on the same
     * activity that connected.
     */
    static class GoogleConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        final GoogleSignInManager manager;
        final Activity activity;

        GoogleConnectionCallbacks(GoogleSignInManager manager, Activity activity) {
            this.manager = manager;
            this.activity = activity;
        }

        @Override
        public void onConnectionSuspended(int cause) {
		}


        @Override
        public void onConnected(Bundle connectionHint) {
            try {
                // Signs out first and lets SignOutCallback open the picker. If this call throws,
                // the attempt ends with an empty error string, which GoogleSignInHelper reports as
                // onError.
                Auth.GoogleSignInApi.signOut(manager.apiClient).setResultCallback(new SignOutCallback(this));
            } catch (Exception e) {
                e.printStackTrace();

                if (null != manager.callback) {
                    manager.callback.onSignInError("");
                }
            }
        }
    }
}
