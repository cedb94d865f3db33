/*
 * Exposes methods to the JavaScript of a web page and relays each call to a BridgeActions host.
 * Most calls are wrapped in a Runnable and handed to TaskRunner.post. clearWebViewHistory and
 * jsGetDeviceInfo instead call the host directly on the calling thread; the latter must do so
 * because it returns a value synchronously. Every call is ignored, or returns null, when no host
 * was supplied.
 */
package cn.norvavio.note.setting;

import android.webkit.JavascriptInterface;

public class AccountSafeJavaBridge {
    /**
     * Receives every relayed call. A null host is tolerated and turns each call into a no-op.
     */
    private BridgeActions host;

    public AccountSafeJavaBridge(BridgeActions host) {
        this.host = host;
    }

    private void postTask(Runnable task) {
        // Passed as TaskRunner.post's second argument and fixed to false for every task this
        // bridge posts.
        boolean mainThread = false;
        TaskRunner.post(task, mainThread);
    }

    @JavascriptInterface
    public void JSSetClipboardText(final String str) {
        postTask(new Runnable() {

            @Override
            public void run() {
                // The host is checked inside the task when it runs, not when the task is posted.
                if (host != null) {
                    host.setClipboardText(str);
                }
            }
        });
    }

    @JavascriptInterface
    public void JSShowToast(final String msg) {
        postTask(new Runnable() {

            @Override
            public void run() {
                if (host != null) {
                    host.showToast(msg);
                }
            }
        });
    }

    @JavascriptInterface
    public void clearWebViewHistory() {
        // Runs on the calling thread without posting, unlike the other void methods.
        if (host != null) {
            host.clearHistory();
        }
    }

    @JavascriptInterface
    public void identityFinish() {
        postTask(new Runnable() {

            @Override
            public void run() {
                if (host != null) {
                    host.onIdentityFinish();
                }
            }
        });
    }

    @JavascriptInterface
    public String jsGetDeviceInfo() {
        // Must answer synchronously so the page receives the string as the return value. Returns
        // null when there is no host.
        if (host != null) {
            return host.getDeviceInfo();
        }
        return null;
    }

    @JavascriptInterface
    public void openWechat() {
        postTask(new Runnable() {

            @Override
            public void run() {
                if (host != null) {
                    host.openWechat2();
                }
            }
        });
    }

    @JavascriptInterface
    public void verifyThird(final String service, final String code, final String action) {
        // All three arguments are captured as finals and passed through to the host unchanged.
        postTask(new Runnable() {

            @Override
            public void run() {
                if (host != null) {
                    host.verifyThird2(service, code, action);
                }
            }
        });
    }

    public interface BridgeActions {
        void setClipboardText(String str);

        void showToast(String str);

        String getDeviceInfo();

        void verifyThird2(String service, String code, String action);

        void openWechat2();

        void onIdentityFinish();

        void clearHistory();
    }
}
