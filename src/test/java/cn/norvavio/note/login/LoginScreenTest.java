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
import android.widget.EditText;

import app.account.AccountConfig;

import cn.norvavio.note.R;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.noteservice.core.NoteService;
import cn.norvavio.note.setting.SettingActivity;

import localcloud.AccountHandler;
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
import java.util.List;
import java.util.function.BooleanSupplier;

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
        waitFor(() -> NoteServiceClient.getInstance().isSignIn());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        boolean loggedIn = false;
        for (Intent intent : sent) {
            loggedIn |= "cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS".equals(intent.getAction());
        }
        assertTrue(loggedIn);
        assertEquals("alice", NoteServiceClient.getInstance().getOnlineUser().getNickname());

        // Sign-out (as the account screen calls it) ends the session and broadcasts LOGOUT.
        cn.norvavio.note.model.UserInfo user = NoteServiceClient.getInstance().getOnlineUser();
        NoteServiceClient.getInstance().logout(user.getToken(), user.getId(), true,
                new NoteServiceClient.ClientCallbackAdapter<Void>());
        waitFor(() -> !NoteServiceClient.getInstance().isSignIn());
        boolean loggedOut = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            loggedOut |= "cn.norvavio.note.noteservice.broadcast.LOGOUT".equals(intent.getAction());
        }
        assertTrue(loggedOut);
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
        boolean notLoggedIn = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            notLoggedIn |= "cn.norvavio.note.noteservice.broadcast.USER_NOT_LOGIN".equals(intent.getAction());
        }
        assertTrue(notLoggedIn);

        ((CustomDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN_TYPE_USER_NOT_LOGIN", login.getStringExtra("type"));
    }
}
