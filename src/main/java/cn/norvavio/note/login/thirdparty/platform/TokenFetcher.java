/*
 * Gets a per-platform string from AccountApi.getOauthUrl and caches it. fetchToken does this
 * synchronously, and fetchTokenAsync does it in the background and reports to a LoginView. Results
 * are kept in a static map shared by every instance and, in fetchTokenAsync, also in an instance
 * field. Empty or failed results are never cached, so a later call asks the server again. A
 * fetching flag stops a second background fetch from starting while one is running on the same
 * instance.
 */
package cn.norvavio.note.login.thirdparty.platform;

import android.os.AsyncTask;

import cn.norvavio.note.R;
import cn.norvavio.note.base.util.ToastUtil;

import app.account.api.AccountApi;
import app.sdk.api.account.ApiResponse;
import app.util.FileUtil;

import java.util.HashMap;

public class TokenFetcher {

    /**
     * Static and guarded by its own monitor; holds only non-empty values.
     */
    private static final HashMap<String, String> tokenCache = new HashMap<String, String>();
    private String cachedToken;

    /**
     * Returns the cached value or asks the server; any Throwable, such as one from a null
     * platform, ends in null.
     */
    public String fetchToken(String platform) {
        try {
            synchronized (tokenCache) {
                if (tokenCache.containsKey(platform)) {
                    return tokenCache.get(platform).toString();
                }
            }

            // The boolean is false for facebook, dropbox, twitter and google, compared ignoring
            // case, and true for every other platform; e.g. "Google" sends false and "qq" sends
            // true.
            ApiResponse response = AccountApi.getOauthUrl(platform, !platform.equalsIgnoreCase("facebook")
                    && !platform.equalsIgnoreCase("dropbox") && !platform.equalsIgnoreCase("twitter") && !platform.equalsIgnoreCase("google"));
            if (!response.isSuccess()) {
                return null;
            }
            String value = (String) response.data;
            if (!FileUtil.isNullOrEmpty(value)) {
                synchronized (tokenCache) {
                    tokenCache.put(platform, value);
                }
            }

            return value;
        } catch (Throwable ignored) {
            return null;
        }

    }


    /**
     * Set when fetchTokenAsync starts and cleared in onPostExecute.
     */
    private boolean fetching = false;

    /**
     * A call while a fetch is still running returns at once without touching the view.
     */
    public void fetchTokenAsync(final ThirdPartyLoginController.LoginView view, final String platform) {
        if (fetching) {
            return;
        }
        fetching = true;

        view.isReady();

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Once this instance holds a non-empty value it returns it without consulting the
                // static cache or the server.
                if (FileUtil.isNullOrEmpty(cachedToken)) {
                    cachedToken = fetchToken(platform);
                }
                return cachedToken;
            }

            @Override
            protected void onPostExecute(String result) {
                if (!FileUtil.isNullOrEmpty(result)) {
                    view.onTokenReceived(result);
                } else {
                    ToastUtil.showToast(R.string.public_network_invalid);
                }
                // The flag is cleared and onCancelled is called on success and failure alike.
                fetching = false;
                view.onCancelled();
            }
        }.execute();

    }

}
