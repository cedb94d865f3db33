/*
 * Activity that, when started with the GET_INFO action and a FROM_PACKAGE extra, broadcasts the
 * app version, channel and online user's ID to that package, then closes. onCreate shrinks the
 * window, sends any reply, and finishes in the same pass, with no lasting state.
 */
package cn.norvavio.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

/**
 * WPS bridge for providing info to outside apps
 */
public class WPSBridge extends Activity {
    /**
     * Shrinks the window to 1x1 pixels anchored at the top-left corner so the short-lived activity
     * barely occupies the screen.
     */
    private void setupTransparentWindow() {
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTransparentWindow();
        replyWithInfo();
        // Finish runs whether or not a reply was sent, including for other actions or a missing
        // package.
        finish();
    }

    private void replyWithInfo() {
        Intent intent = getIntent();
        if ("cn.norvavio.note.GET_INFO".equals(intent.getAction())) {
            String fromPkg = intent.getStringExtra("FROM_PACKAGE");
            // Without a package the reply, which holds the user's ID, would go to every app.
            if (TextUtils.isEmpty(fromPkg)) return;
            Intent reply = new Intent("cn.norvavio.note.GET_INFO_RESPONSE");
            // Restricts delivery to receivers in the requesting package only.
            reply.setPackage(fromPkg);
            reply.putExtra("VERSION_CODE", 189);
            reply.putExtra("VERSION_NAME", "1.8.9");
            reply.putExtra("CHANNEL", "cn00569");
            UserInfo userInfo = NoteServiceClient.getInstance().getOnlineUser();
            // Sends an empty string rather than null when no user is online.
            reply.putExtra("USER_ID", userInfo == null ? "" : userInfo.getId());
            sendBroadcast(reply);
        }
    }
}
