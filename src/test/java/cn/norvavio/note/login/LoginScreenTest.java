package cn.norvavio.note.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import app.account.AccountConfig;

import cn.norvavio.note.R;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.noteservice.core.NoteService;
import cn.norvavio.note.setting.SettingActivity;

import cn.norvavio.note.login.callback.QingLoginJSInterface;
import cn.norvavio.note.login.web.WebLoginJsInterface;

import localcloud.AccountHandler;
import localcloud.AccountSessionHandler;
import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The EN login page of LoginActivity, with the real note service bound in-process and the local
 * account stand-in behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private LocalCloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = LocalCloudServer.start();
        server.area(AccountHandler.class).addAccount("alice", "secret");
        AccountConfig.getInstance().setAccessId("YOUR_ACCESS_ID");
        AccountConfig.getInstance().setAccessKey("YOUR_ACCESS_KEY");
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{NoteServiceClient.class,
                Class.forName("cn.norvavio.note.noteservice.controller.NoteServiceController")}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        NoteService service = Robolectric.setupService(NoteService.class);
        IBinder binder = service.onBind(new Intent(app, NoteService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NoteService.class), binder);
    }

    @After
    public void tearDown() throws Exception {
        // The store outlives the test in this process: the next test starts as a guest again.
        cn.norvavio.note.model.UserInfo user = NoteServiceClient.getInstance().getOnlineUser();
        if (user != null) {
            AtomicBoolean done = new AtomicBoolean();
            NoteServiceClient.getInstance().logout(user.getToken(), user.getId(), false,
                    new NoteServiceClient.ClientCallbackAdapter<Void>() {
                        @Override
                        public void onSuccess() {
                            done.set(true);
                        }
                    });
            waitFor(done::get);
        }
        server.stop();
        Field f = cn.norvavio.note.remind.RemindManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the note service sent this broadcast of its own. */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("cn.norvavio.note.noteservice.broadcast." + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void passwordSignInOnTheEnPage() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        EditText name = activity.findViewById(R.id.username_edit);
        EditText password = activity.findViewById(R.id.pwd_edit);

        // The page keeps the button off until both fields have text.
        name.setText("alice");
        password.setText("  ");
        assertFalse(activity.findViewById(R.id.login).isEnabled());

        password.setText("wrong");
        assertTrue(activity.findViewById(R.id.login).isEnabled());
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> activity.getString(R.string.login_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(NoteServiceClient.getInstance().isSignIn());

        password.setText("secret");
        activity.findViewById(R.id.login).performClick();
        // The service stores the user first and broadcasts after.
        waitFor(() -> sent("LOGIN_SUCCESS"));
        assertTrue(NoteServiceClient.getInstance().isSignIn());
        assertEquals("alice", NoteServiceClient.getInstance().getOnlineUser().getNickname());

        // Sign-out (as the account screen calls it) ends the session and broadcasts LOGOUT.
        cn.norvavio.note.model.UserInfo user = NoteServiceClient.getInstance().getOnlineUser();
        NoteServiceClient.getInstance().logout(user.getToken(), user.getId(), true,
                new NoteServiceClient.ClientCallbackAdapter<Void>());
        // The service clears the user first and broadcasts when the rest is cleared.
        waitFor(() -> sent("LOGOUT"));
        assertFalse(NoteServiceClient.getInstance().isSignIn());
    }

    @Test
    public void aSessionTheServerEndedOffersLoginOnTheOpenScreen() throws Exception {
        NoteServiceClient client = NoteServiceClient.getInstance();
        client.login("alice", "secret", "en", new NoteServiceClient.ClientCallbackAdapter<Void>());
        waitFor(client::isSignIn);
        // The server ends the session (-2010 from now on) before the screen opens; opening it
        // brings the app to the front, which has the note service check the session.
        server.sessions().close(client.getOnlineUser().getToken());
        Robolectric.buildActivity(SettingActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(sent("USER_NOT_LOGIN"));

        ((CustomDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN_TYPE_USER_NOT_LOGIN", login.getStringExtra("type"));
    }

    /**
     * The login page hands a one-time code of alice's to the app's "qing" object, on a thread of
     * its own: the user is signed in and, once the first sync is over, the screen closes with
     * RESULT_OK.
     */
    private void pageSignsIn(Activity activity, Consumer<String> loginCallback) throws Exception {
        String code = server.area(AccountSessionHandler.class).issueCode("alice");
        Thread js = new Thread(() -> loginCallback.accept(code));
        js.start();
        js.join();
        waitFor(() -> NoteServiceClient.getInstance().isSignIn());
        assertEquals("alice", NoteServiceClient.getInstance().getOnlineUser().getNickname());
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void webLoginPageSignsInThroughTheQingBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.register).performClick();
        WebView page = activity.findViewById(R.id.web_app_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/signup?"));
        pageSignsIn(activity, ((QingLoginJSInterface) shadowOf(page).getJavascriptInterface("qing"))::loginCallback);
    }

    @Test
    public void cnLoginPageSignsInThroughTheQingBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.overseas_switch_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((CheckBox) activity.findViewById(R.id.allow_privacy_check_box)).setChecked(true);
        activity.findViewById(R.id.login).performClick();
        ShadowLooper.idleMainLooper();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.home_roaming_login_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/v1/accountlogin"));
        pageSignsIn(activity, ((WebLoginJsInterface) shadowOf(page).getJavascriptInterface("qing"))::loginCallback);
    }
}
