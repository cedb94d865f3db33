/*
 * Runs the ssid login in an AsyncTask and reports to a LoginOptions host. When the first step
 * succeeds and the host allows web login, the background thread calls loginFromTwice and blocks on
 * a latch until that call ends. Success is decided afterwards from WebLoginManager2's signed-in
 * state; a failure shows a toast. The activity and options fields are checked for null before use,
 * so a host that has left simply stops getting calls. Subclasses supply the LoginDelegate methods
 * this class does not implement, such as setLoading.
 */
package cn.norvavio.note.login.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.LoginUrlBuilder;
import cn.norvavio.note.login.state.ThirdPartyLoginListener;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the ssid login off the main thread and reports to the LoginOptions options.
 */
public abstract class LoginPresenter implements LoginDelegate {
    protected Activity activity;
    protected LoginOptions options;
    /**
     * Built in the constructor with this presenter as its delegate.
     */
    protected LoginWebBridge loginHelper;

    public LoginPresenter(Activity activity, LoginOptions options) {
        this.activity = activity;
        this.options = options;
        loginHelper = new LoginWebController(activity, this);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void login(String keyUrl) {
        // Does nothing without an activity or network, and the host's loading state stays
        // unchanged.
        if (activity == null) return;
        if (!LoginUrlBuilder.checkNetwork(activity)) return;

        // Every call starts a new task; concurrent calls are not merged.
        new AsyncTask<String, Void, LoginResultInfo>() {
            @Override
            protected void onPreExecute() {
                // Turns the host's loading indicator on before the background work starts.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (options != null) options.setLoading(true);
                        }
                    });
            }

            @Override
            protected LoginResultInfo doInBackground(String... args) {
                // Runs on the worker thread; args[0] is the keyUrl passed to execute.
                LoginResultInfo result = WebLoginManager2.getInstance()
                        .loginWithSsid(args[0]);

                // Read on the worker thread, so the host's answer is taken at that moment.
                boolean canUseWebLogin = options != null && options.canUseWebLogin();
                // Falls back to "cn" when the options is gone.
                String region = options != null ? options.getRegion() : "cn";

                // The second login runs only after a successful first step and when the options
                // allows web login.
                if (result.isSuccess() && canUseWebLogin) {
                    // One count: the first callback, error or success, releases the worker, and
                    // its outcome does not change the result returned.
                    final CountDownLatch latch = new CountDownLatch(1);
                    NoteServiceClient.getInstance().loginFromTwice(result.getNickname(), region, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                        @Override
                        public void onError(int i, String s) {
                            super.onError(i, s);
                            latch.countDown();
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            latch.countDown();
                        }
                    });
                    // An interrupt ends the wait early, and the first-step result is returned
                    // anyway.
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(LoginResultInfo loginResultInfo) {
                // Turns the loading indicator off whatever the outcome.
                if (options != null) options.setLoading(false);

                // Success is taken from the manager's signed-in state, not from
                // loginResultInfo.isSuccess().
                if (WebLoginManager2.getInstance().isSignedIn()) {
                    if (options != null) options.onLoginSucceeded(loginResultInfo.getUserId());
                } else {
                    ToastUtil.showToast(R.string.login_fail);
                }
            }
        }.execute(keyUrl);
    }

    /**
     * Maps third-party login events to loading and error calls; the platform argument is not
     * stored.
     */
    public abstract class LoginListener implements ThirdPartyLoginListener {
        public LoginListener(String platform) {
        }

        @Override
        public void onStart() {
            setLoading(true);
        }

        /**
         * Ends loading and shows the generic failure text through the host; activity must not be
         * null here.
         */
        @Override
        public void onError() {
            if (options != null) options.setLoading(false);
            if (options != null)
                options.showError(activity.getString(R.string.home_roaming_login_faied_and_tip_try));
        }

        @Override
        public void onFinished() {
            setLoading(false);
        }

        /**
         * Ends both the presenter's and the host's loading indicator.
         */
        @Override
        public void onCancel() {
            setLoading(false);
            if (options != null) options.setLoading(false);
        }
    }
}
