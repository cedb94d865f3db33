/*
 * Holds one process-wide instance that runs a single ThirdPartyLoginManager at a time and relays
 * its outcome to a single ThirdPartyLoginListener. Callers set the listener first, then call
 * login, which creates a fresh manager and hands it that listener. The static
 * dispatchActivityResult and reportLoginResult act on the current instance only if there is one.
 * clearInstance drops the instance, so the next getInstance builds a new one with no listener and
 * no manager.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.content.Intent;

import cn.norvavio.note.login.state.ThirdPartyLoginListener;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginManager;

/**
 * 登录管理类
 */
public class WebLoginManager {
    ThirdPartyLoginManager currentLogin = null;
    static WebLoginManager instance;

    ThirdPartyLoginListener listener;



    public static void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (instance != null) {
            if (instance.currentLogin != null) {
                instance.currentLogin.onActivityResult(requestCode, resultCode, data);
            }

        }
    }
    public static void reportLoginResult(String userType, String nickname, String userId, String token) {
        if (instance != null) {
            if (instance.listener != null) {
                // The listener receives userType, then userId, then nickname, then an empty
                // string, then token.
                instance.listener.onTokenReceived(userType, userId, nickname, "", token);
            }
        }
    }
    public static void clearInstance() {
        instance = null;
    }
    public static WebLoginManager getInstance() {
        if (instance == null) {
            synchronized (WebLoginManager.class) {
                if (instance == null)
                    instance = new WebLoginManager();
            }
        }
        return instance;
    }

    public ThirdPartyLoginManager createLoginTask() {
        try {
            return new ThirdPartyLoginManager();
        } catch(Exception ex) {
            if (listener != null) listener.onError();
            return null;
        }
    }

    /**
     * Starts at 0, so the first call always passes the two-second check.
     */
    long lastClickTime = 0;
    public void login(Activity activity,String cmd) {
        //2秒内的重复调用直接忽略
        if (System.currentTimeMillis() - lastClickTime < 2000) {
            return;
        }
        // Stamped before creation, so an attempt that fails still blocks further calls for two
        // seconds.
        lastClickTime = System.currentTimeMillis();
        currentLogin = createLoginTask();
        if(currentLogin == null) {
            if(listener != null){
                listener.onError();
            }
        }else{
            // The listener is read now, so setListener must come before login.
            currentLogin.login(activity,cmd,listener);
        }
    }


    public void setListener(ThirdPartyLoginListener listener) {
        this.listener = listener;
    }
}
