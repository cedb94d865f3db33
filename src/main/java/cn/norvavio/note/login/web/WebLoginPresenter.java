/*
 * Drives web login as a chain of AsyncTasks. Each task makes one WebLoginManager2 request in the
 * background, then on the main thread either starts the next task or shows an error. Entry points
 * register a callback with WebLoginManager and start a platform login, and the callbacks and
 * handleLoginToken feed tokens into the tasks. The field account carries the current token between
 * steps and is overwritten by each successful step. Two dialogs let the user pick among authorised
 * accounts or pass a second check, and both mirror the loading state.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.login.LoginUrlBuilder;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.yunkit.model.account.AuthedUsers;
import cn.norvavio.yunkit.model.account.SelectUserResult;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * 网页登录流程控制类
 */
public class WebLoginPresenter extends LoginPresenter implements AccountChooserDialog.OnAccountSelectedListener, VerifyPhoneDialog.VerifyListener {
    /**
     * Non-null only while the verify dialog is showing (its dismiss listener clears it); tasks use
     * this to choose between an in-dialog error and a toast.
     */
    VerifyPhoneDialog selectUserDialog;
    AccountChooserDialog authedUsersDialog;
    /**
     * Token of the current step; tasks read it when they are constructed, so a later step uses
     * whatever the last success stored.
     */
    protected String account;

    /**
     * Bound to the main looper; release nulls it, after which executeIfAttached and setLoading
     * post nothing.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void release() {
        // With options and activity nulled, any posted runnable or finishing task skips its
        // success and error callbacks; loginHelper is still used here, so it must stay set.
        options = null;
        account = null;
        activity = null;
        mainHandler = null;
        selectUserDialog = null;
        authedUsersDialog = null;
        loginHelper.close();
    }

    /**
     * Base for every step: takes String params, wraps the work in setLoading(true/false), and is
     * started through executeIfAttached.
     */
    public abstract class AsyncLoginTask<T> extends AsyncTask<String, Void, T> {

        /**
         * Maps a server code to a toast: "UserSuspend" gives the suspended message, any other
         * non-empty code gives "failed, try again", and null or "" gives network timeout; e.g.
         * showLoginError(null) shows the timeout.
         */
        public void showLoginError(String code) {
            int resId = 0;
            if ("UserSuspend".equals(code)) {
                //账号被禁用
                resId = R.string.home_roaming_login_user_suspend;
            } else {
                //登录失败，请重试.  或者 网络超时
                if (!TextUtils.isEmpty(code))
                    resId = R.string.home_roaming_login_faied_and_tip_try;
                else
                    resId = R.string.public_network_timeout;
            }

            ToastUtil.showToast(resId);
        }

        /**
         * Posts to the main thread because AsyncTask.execute must be called there; activity and
         * network are checked when the runnable runs, so a task queued after release or while
         * offline is dropped silently.
         */
        public void executeIfAttached(final String... params) {
            if (mainHandler != null)
                mainHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Local copy so the null check and the network check see the same
                                // activity.
                                Activity a = activity;
                                if (a != null && LoginUrlBuilder.checkNetwork(a)) {
                                    execute(params);
                                }
                            }
                        }
                );
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected void onPostExecute(T loginResult) {
            // Subclasses call this first, so loading is cleared before they show results or chain
            // the next task.
            setLoading(false);
        }
    }

    public WebLoginPresenter(Activity a, LoginOptions o) {
        super(a, o);
    }

    public void showAuthedUsers(AuthedUsers authUsers) {
        // Closes the helper's page before the native chooser appears; the user's pick returns
        // through onAccountSelected.
        loginHelper.requestClose();

        authedUsersDialog = new AccountChooserDialog(activity);
        authedUsersDialog.setListener(this);
        authedUsersDialog.showUsers(authUsers);
        authedUsersDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference on dismiss makes later tasks fall back to toasts instead
                // of a closed dialog.
                authedUsersDialog = null;
            }
        });
        authedUsersDialog.show();
    }

    public void showSelectUser(SelectUserResult userResult) {
        loginHelper.requestClose();

        selectUserDialog = new VerifyPhoneDialog(activity);
        // This presenter receives submitCode and resendCode from the dialog.
        selectUserDialog.setListener(this);
        selectUserDialog.setUserResult(userResult);
        selectUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectUserDialog = null;
            }
        });
        selectUserDialog.show();
    }

    @Override
    public void startVerifyLogin(String phone) {
        // Returns before the listener is replaced, so an offline tap leaves the previous callback
        // in place.
        if (!LoginUrlBuilder.checkNetwork(activity)) return;
        WebLoginManager.getInstance().setListener(new VerifyCodeCallback(this,phone));
        WebLoginManager.getInstance().login(activity,phone);
    }
    @Override
    public void submitCode(String account, String code) {
        // Sends the stored token first, then the account the user typed, then the code, matching
        // sendVerifyCode(params[0], params[1], params[2]).
        new VerifyPhoneTask().executeIfAttached(this.account, account, code);
    }

    @Override
    public void loginWithThirdParty(String cmd,final boolean isVip) {
        if (!LoginUrlBuilder.checkNetwork(activity)) return;
        // cmd serves as both the listener's phone and its type.
        WebLoginManager.getInstance().setListener(new ThirdPartyLoginCallback(this,cmd,isVip,cmd));
        WebLoginManager.getInstance().login(activity,cmd);
    }

    @Override
    public void setLoading(boolean loading) {
        // Posting lets tasks call this from any thread; options and both dialogs are read when the
        // runnable runs, not when it is posted.
        if (mainHandler != null)
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            LoginOptions o = options;
                            if (o != null) {
                                o.setLoading(loading);
                            }
                            if (authedUsersDialog != null) {
                                authedUsersDialog.setProgressVisibility(loading?View.VISIBLE:View.GONE);
                            }
                            if (selectUserDialog != null) {
                                selectUserDialog.setProgressVisibility(loading?View.VISIBLE:View.GONE);
                            }
                            loginHelper.setProgressVisible(loading);
                        }
                    }
            );
    }

    @Override
    public void handleLoginToken(boolean fromDialog, String token) {
        // Stores the token for later steps; a dialog-origin token logs in directly, while any
        // other token first queries which users are authorised.
        account = token;
        if (fromDialog) {
            new AccountLoginTask(true).executeIfAttached(account);
        } else {
            new AuthedUsersTask().executeIfAttached(account);
        }
    }


    /**
     * Final login with a token; fromDialog decides whether a failure is shown in the verify dialog
     * or as a toast.
     */
    public class AccountLoginTask extends AsyncLoginTask<LoginResultInfo> {
        boolean fromDialog = false;

        public AccountLoginTask(boolean fromDialog) {
            this.fromDialog = fromDialog;
        }

        @Override
        protected LoginResultInfo doInBackground(String... params) {
            LoginResultInfo lr = WebLoginManager2.getInstance().loginWithToken(params[0]);
            LoginOptions o = options;
            // Auto-registration requires live options that allow web login; once options is gone,
            // region defaults to "cn" but autoRegister is false.
            boolean autoRegister=(o!=null && o.canUseWebLogin());
            String region=(o!=null?o.getRegion():"cn");
            if (lr.isSuccess() && autoRegister) {
                // The latch lets this background thread block until either callback of
                // loginFromTwice counts down; the outcome is ignored and lr is returned as is,
                // including after an interrupt.
                final CountDownLatch doneSignal = new CountDownLatch(1);
                NoteServiceClient.getInstance().loginFromTwice(lr.getNickname(), region, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                    @Override
                    public void onError(int errorCode, String msg) {
                        super.onError(errorCode, msg);
                        doneSignal.countDown();
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        doneSignal.countDown();
                    }
                });
                //不判断是否成功，只等待回调结束
                try {
                    doneSignal.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return lr;
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);

            if (result.isSuccess()) {
                // options is re-read inside the runnable, so a presenter released in between
                // reports nothing.
                if (mainHandler != null) mainHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                LoginOptions o = options;
                                if (o != null) {
                                    o.onLoginSucceeded(result.getUserId());
                                }
                            }
                        }
                );
            } else {
                // The error code travels in the result's access-token field; it appears in the
                // verify dialog only for dialog-origin logins while that dialog is open.
                if (fromDialog && selectUserDialog != null) {
                    String error = null;
                    if (result != null) error = result.getAccessToken();
                    selectUserDialog.showError(error);
                } else {
                    showLoginError(result != null ? result.getAccessToken() : null);
                }
            }
        }
    }

    /**
     * Queries authorised users for a token; the result's nickname field must hold JSON that parses
     * to AuthedUsers.
     */
    public class AuthedUsersTask extends AsyncLoginTask<LoginResultInfo> {

        @Override
        protected LoginResultInfo doInBackground(String... params) {
            return WebLoginManager2.getInstance().queryAuthedUsers(params[0]);
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            // A null result, a parse exception or a null AuthedUsers all fall through to
            // showLoginError, so a null result shows the network-timeout toast.
            if (result != null) {
                try {
                    AuthedUsers authedUsers = AuthedUsers.fromJson(new JSONObject(result.getNickname()));
                    if (authedUsers != null) {
                        handleAuthedUsers(authedUsers);
                        return;
                    }
                } catch (Exception ignore) {
                }
            }

            String error = null;
            if (result != null) error = result.getAccessToken();
            showLoginError(error);
        }

        /**
         * Three outcomes: registration needed leads to RegisterLoginTask; more than one user opens
         * the chooser; otherwise the first entry, if non-null, goes straight to SelectUserTask
         * with its userid.
         */
        public void handleAuthedUsers(AuthedUsers authedUsers) {
            if (authedUsers.isNeedRegister()) {
                new RegisterLoginTask().executeIfAttached(account);
            } else {
                if (authedUsers.login_users.size() > 1) {
                    //显示现有账号列表
                    showAuthedUsers(authedUsers);
                } else {
                    if (authedUsers.login_users.get(0) != null) {
                        new SelectUserTask().executeIfAttached(account, authedUsers.login_users.get(0).userid);
                    }
                }
            }
        }
    }

    @Override
    public void startAccountLogin() {
        String snToken = LoginUrlBuilder.getDeviceSerial();
        // The device serial is appended as the email query only when non-empty; e.g. serial "X"
        // yields "/v1/accountlogin?email=X". No network check is made before the guide page opens.
        String cmd = TextUtils.isEmpty(snToken) ? "/v1/accountlogin": "/v1/accountlogin?email=" + snToken;
        loginHelper.openGuidePage(activity, cmd);
    }

    @Override
    public void startThirdLogin(String cmd) {
        if (!LoginUrlBuilder.checkNetwork(activity)) return;
        // cmd is used as both phone and type, so an uninstalled platform falls back to
        // CachedLoginTask(true) with cmd as the key.
        WebLoginManager.getInstance().setListener(new AccountLoginCallback(this,cmd,cmd));
        WebLoginManager.getInstance().login(activity,cmd);
    }


    /**
     * Gets the token for a verify page: first from loginHelper's extras keyed by cmd, otherwise
     * from the server; then opens it through loginHelper.
     */
    protected class CachedLoginTask extends AsyncLoginTask<LoginResultInfo> {
        boolean withPassword;

        public CachedLoginTask(boolean withPassword) {
            this.withPassword = withPassword;
        }

        @Override
        protected LoginResultInfo doInBackground(String... params) {
            String cmd = params[0];
            // Only password mode reads params[1]; otherwise the serial is "".
            String sn = withPassword ? params[1]:"";
            String oldToken = loginHelper.getExtra(cmd);
            LoginResultInfo lr;
            if (!TextUtils.isEmpty(oldToken)) {
                // A cache hit builds a success result locally and makes no request.
                lr = new LoginResultInfo();
                lr.setSuccess(true);
                lr.setNickname(oldToken);
            } else {
                lr = WebLoginManager2.getInstance().requestVerifyUrl(cmd,sn);
            }

            // Any non-empty nickname is cached regardless of isSuccess, so the next run for the
            // same cmd takes the cache path.
            if (lr != null && !TextUtils.isEmpty(lr.getNickname())) {
                loginHelper.putExtra(cmd,lr.getNickname());
            }
            return lr;
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            // Every failure, whatever the cause, shows the network-timeout toast.
            boolean ok = result!=null && result.isSuccess() && !TextUtils.isEmpty(result.getNickname());

            if (ok) {
                String accessToken=result.getNickname();
                loginHelper.openUrl(accessToken,withPassword);
            }else {
                ToastUtil.showToast(R.string.public_network_timeout);
            }
        }
    }

    public class VerifyTask extends AsyncLoginTask<LoginResultInfo> {
        String phone;

        public VerifyTask(String phone) {
            this.phone = phone;
        }

        @Override
        protected LoginResultInfo doInBackground(String... params) {
            // params are code, address, countryCode from VerifyCodeCallback; the first argument is
            // null and the last is "".
            return WebLoginManager2.getInstance().registerUser(null,phone, params[0], params[1], params[2],"");
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                // The new token replaces account before the helper is called with it and the
                // phone.
                account = result.getNickname();
                loginHelper.oauthVerifyCallback(account,phone);
            } else {
                ToastUtil.showToast(R.string.public_verify_fail);
            }
        }
    }

    public class ThirdPartyLoginTask extends AsyncLoginTask<LoginResultInfo> {
        @Override
        protected LoginResultInfo doInBackground(String... params) {
            // Expects exactly five params from AccountLoginCallback: account, userType, nickname,
            // openid, accessToken.
            return WebLoginManager2.getInstance().registerUser(params[0], params[1], params[2],params[3], params[4],"");
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess() && !TextUtils.isEmpty(result.getNickname())) {
                account = result.getNickname();
                // Success chains into the dialog-mode final login with the new token.
                new AccountLoginTask(true).executeIfAttached(account);
            } else {
                if (selectUserDialog != null) {
                    String error = null;
                    if (result != null) error = result.getAccessToken();
                    selectUserDialog.showError(error);
                } else {
                    ToastUtil.showToast(R.string.public_verify_fail);
                }
            }
        }
    }

    public class LoginTypeTask extends AsyncLoginTask<LoginResultInfo> {

        /**
         * params[0] picks the request: "account_login" uses params[1..2]; "third_party_login" uses
         * params[1..4] plus an optional params[5]; any other value returns null.
         */
        @Override
        protected LoginResultInfo doInBackground(String... params) {
            LoginResultInfo lr = null;
            if ("account_login".equals(params[0])) {
                lr = WebLoginManager2.getInstance().loginWithOpenId(params[1],params[2]);
            } else if ("third_party_login".equals(params[0])) {
                //第6个参数可选
                String pad = params.length >= 6 ? params[5] : "";
                lr = WebLoginManager2.getInstance().registerUser("", params[1], params[2],params[3], params[4],pad);
            }
            return lr;
        }

        @Override
        protected void onPostExecute(LoginResultInfo loginResult) {
            super.onPostExecute(loginResult);
            if (loginResult != null && loginResult.isSuccess() && !TextUtils.isEmpty(loginResult.getNickname())) {
                account=loginResult.getNickname();
                // A token leads to the authorised-users query, which decides between register,
                // chooser and direct selection.
                new AuthedUsersTask().executeIfAttached(account);
            } else {
                String error = null;
                if (loginResult != null) error = loginResult.getAccessToken();
                LoginOptions o = options;
                if (o != null) {
                    // Errors here go to options.showError, not a toast; after release nothing is
                    // shown.
                    o.showError(error);
                }
            }
        }
    }


    public class VerifyPhoneTask extends AsyncLoginTask<LoginResultInfo> {
        @Override
        protected LoginResultInfo doInBackground(String... params) {
            // params come from submitCode: stored token, typed account, code.
            return WebLoginManager2.getInstance().sendVerifyCode(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            boolean ok = result != null && result.isSuccess() && !TextUtils.isEmpty(result.getNickname());
            if (ok) {
                account = result.getNickname();
                new AccountLoginTask(true).executeIfAttached(account);
            } else {
                String error = null;
                if (result != null) error = result.getAccessToken();
                // Failures are shown only while the verify dialog is open; otherwise nothing is
                // reported.
                if (selectUserDialog != null) selectUserDialog.showError(error);
            }
        }
    }


    @Override
    public void onAccountSelected(String sn) {
        // sn is the chosen user's id, paired with the stored token.
        new SelectUserTask().executeIfAttached(account, sn);
    }

    @Override
    public void resendCode(String userId) {
        new SendCodeTask().executeIfAttached(userId);
    }

    public class SendCodeTask extends AsyncLoginTask<LoginResultInfo> {

        @Override
        protected LoginResultInfo doInBackground(String... params) {
            return WebLoginManager2.getInstance().requestVerifyCode(params[0]);
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                ToastUtil.showToast(R.string.public_send_success);
                // The countdown starts only on success and only if the dialog is still open.
                if (selectUserDialog != null) selectUserDialog.startResendCountdown();
            } else {
                String error = null;
                if (result != null) error = result.getAccessToken();
                if (selectUserDialog != null) selectUserDialog.showError(error);
            }
        }
    }

    public class SelectUserTask extends AsyncLoginTask<LoginResultInfo> {
        @Override
        protected LoginResultInfo doInBackground(String... params) {
            // params are the stored token and the selected user id; the result's nickname must
            // hold SelectUserResult JSON.
            return WebLoginManager2.getInstance().loginWithCode(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    SelectUserResult userResult = SelectUserResult.fromJson(new JSONObject(result.getNickname()));
                    if (userResult != null) {
                        handleSelectUser(userResult);
                        return;
                    }
                } catch (Exception ignore) {
                }
            }

            showLoginError(result != null ? result.getAccessToken() : null);
        }

        void handleSelectUser(SelectUserResult userResult) {
            List<String> checkTypes = userResult.double_check_types;
            // A non-empty list of check types means a second check is required, so the verify
            // dialog opens; a null or empty list logs in directly with fromDialog false, so errors
            // become toasts.
            if (checkTypes != null && !checkTypes.isEmpty()) {
                showSelectUser(userResult);
            } else {
                new AccountLoginTask(false).executeIfAttached(account);
            }
        }
    }

    public class RegisterLoginTask extends AsyncLoginTask<LoginResultInfo> {
        @Override
        protected LoginResultInfo doInBackground(String... params) {
            // Session login for a newly registered user, followed by the same
            // wait-for-loginFromTwice step as AccountLoginTask.
            LoginResultInfo lr = WebLoginManager2.getInstance().loginBySession(params[0]);
            LoginOptions o = options;
            boolean autoRegister=(o!=null && o.canUseWebLogin());
            String region = o != null ? o.getRegion() : "cn";
            if (lr.isSuccess() && autoRegister) {
                final CountDownLatch doneSignal = new CountDownLatch(1);
                NoteServiceClient.getInstance().loginFromTwice(lr.getNickname(), region, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                    @Override
                    public void onError(int errorCode, String msg) {
                        super.onError(errorCode, msg);
                        doneSignal.countDown();
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        doneSignal.countDown();
                    }
                });
                //不判断是否成功，只等待回调结束
                try {
                    doneSignal.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return lr;
        }

        @Override
        protected void onPostExecute(LoginResultInfo result) {
            super.onPostExecute(result);
            // Success is decided by the service's sign-in state, not by the result, so a
            // successful result still shows the register-failed toast when the service is not
            // signed in.
            if (NoteServiceClient.getInstance().isSignIn()) {
                LoginOptions o = options;
                if (o != null) {
                    o.onLoginSucceeded(result.getUserId());
                }
            } else {
                ToastUtil.showToast(R.string.public_register_fail);
            }
        }
    }
}
