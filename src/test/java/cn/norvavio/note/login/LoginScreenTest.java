/*
 * Runs sign-in flows through real screens: LoginActivity's password form and web pages, the
 * passcode lock over SettingActivity, and the account screen reached from MainActivity. Each test
 * gets a fresh LocalCloudServer and a note service bound in-process. The screens answer
 * asynchronously, so each step waits with until() for a toast, a broadcast, a finishing activity
 * or the client's sign-in state. NoteServiceClient is one instance for the whole process. For that
 * reason setUp seeds alice's account, and tearDown signs out whoever is online and clears
 * RemindManager's static instance, so every test starts as a guest.
 */
package cn.norvavio.note.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.account.AccountConfig;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.setting.SettingActivity;

import cn.norvavio.note.login.callback.QingLoginJSInterface;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.me.AccountInfoSettingActivity;
import cn.norvavio.note.me.CropActivity;
import cn.norvavio.note.login.web.WebLoginJsInterface;

import localcloud.AccountHandler;
import localcloud.AccountProfile;
import localcloud.AccountSessionHandler;
import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The sign-in jobs from the screens a user opens (LoginActivity's EN and CN pages and their web
 * login, the passcode lock, the Me tab's account screen, any screen when the session ends), with
 * the real note service bound in-process and the local account stand-in behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private LocalCloudServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, holding only alice with password secret. Other accounts,
        // such as bob, are added by the test that needs them.
        server = LocalCloudServer.start();
        server.area(AccountHandler.class).addAccount("alice", "secret");
        AccountConfig.getInstance().setAccessId("YOUR_ACCESS_ID");
        AccountConfig.getInstance().setAccessKey("YOUR_ACCESS_KEY");
        app = RuntimeEnvironment.getApplication();
        // Binds a new note service for the application, so no service state from an earlier test
        // is reused.
        NoteHost.newNoteService(app);
    }

    @After
    public void tearDown() throws Exception {
        // The store outlives the test in this process: the next test starts as a guest again.
        cn.norvavio.note.model.UserInfo user = NoteServiceClient.getInstance().getOnlineUser();
        if (user != null) {
            // NoteHost.call blocks until the logout answers, so the next test cannot start while
            // still signed in.
            NoteHost.<Void>call(r -> NoteServiceClient.getInstance().logout(user.getToken(), user.getId(), false, r));
        }
        server.stop();
        // Resets the static field "instance" of RemindManager, so the next test builds a new one.
        NoteHost.clearStatic(cn.norvavio.note.remind.RemindManager.class, "instance");
    }

    private static void until(BooleanSupplier condition) {
        // The label names what was awaited when the wait runs out.
        NoteHost.until("the app's answer", condition);
    }

    /** Whether the note service sent this broadcast of its own. */
    private boolean sent(String action) {
        // Scans every broadcast the application has sent so far, matching the full action: the
        // service prefix plus the name. A broadcast from an earlier step of the same test also
        // counts.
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
        // Two spaces count as no text, so the button stays off even though both fields hold
        // characters.
        password.setText("  ");
        assertFalse(activity.findViewById(R.id.login).isEnabled());

        password.setText("wrong");
        assertTrue(activity.findViewById(R.id.login).isEnabled());
        activity.findViewById(R.id.login).performClick();
        // The wrong password only produces a toast: the client stays signed out.
        until(() -> activity.getString(R.string.login_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(NoteServiceClient.getInstance().isSignIn());

        password.setText("secret");
        activity.findViewById(R.id.login).performClick();
        // The service stores the user first and broadcasts after.
        until(() -> sent("LOGIN_SUCCESS"));
        assertTrue(NoteServiceClient.getInstance().isSignIn());
        // The nickname shown is "alice", the name the account was added under.
        assertEquals("alice", NoteServiceClient.getInstance().getOnlineUser().getNickname());

        // Sign-out (as the account screen calls it) ends the session and broadcasts LOGOUT.
        cn.norvavio.note.model.UserInfo user = NoteServiceClient.getInstance().getOnlineUser();
        // The adapter callback drops the result. The test waits for the broadcast instead.
        NoteServiceClient.getInstance().logout(user.getToken(), user.getId(), true,
                new NoteServiceClient.ClientCallbackAdapter<Void>());
        // The service clears the user first and broadcasts when the rest is cleared.
        until(() -> sent("LOGOUT"));
        assertFalse(NoteServiceClient.getInstance().isSignIn());
    }

    @Test
    public void aSessionTheServerEndedOffersLoginOnTheOpenScreen() throws Exception {
        NoteServiceClient client = NoteServiceClient.getInstance();
        // Signs in through the client directly, without a screen, so the session exists before the
        // server ends it.
        NoteHost.<Void>call(r -> client.login("alice", "secret", "en", r));
        // The server ends the session (-2010 from now on) before the screen opens; opening it
        // brings the app to the front, which has the note service check the session.
        server.sessions().close(client.getOnlineUser().getToken());
        Robolectric.buildActivity(SettingActivity.class).setup();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(sent("USER_NOT_LOGIN"));

        ((CustomDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN_TYPE_USER_NOT_LOGIN", login.getStringExtra("type"));

        // Signing in again there opens a new session and, the screens being gone, the main screen.
        String ended = client.getOnlineUser().getToken();
        // loggedInAs runs the login screen from the very intent the dialog started.
        loggedInAs(login, "alice", "secret");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ended.equals(client.getOnlineUser().getToken()));
    }

    /**
     * The login page hands a one-time code of alice's to the app's "qing" object, on a thread of
     * its own: the user is signed in and, once the first sync is over, the screen closes with
     * RESULT_OK.
     */
    private void pageSignsIn(Activity activity, Consumer<String> loginCallback) throws Exception {
        String code = server.area(AccountSessionHandler.class).issueCode("alice");
        // The bridge call is made on another thread, as a page's script would make it. join makes
        // sure the call has returned before the waits begin.
        Thread js = new Thread(() -> loginCallback.accept(code));
        js.start();
        js.join();
        until(() -> NoteServiceClient.getInstance().isSignIn());
        assertEquals("alice", NoteServiceClient.getInstance().getOnlineUser().getNickname());
        // The screen finishes only after the first sync, so this wait can take longer than the
        // sign-in itself.
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void webLoginPageSignsInThroughTheQingBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The register button loads the signup page in the screen's WebView; the URL check below
        // shows this.
        activity.findViewById(R.id.register).performClick();
        WebView page = activity.findViewById(R.id.web_app_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/signup?"));
        // The shadow hands back the object the page was given under the name "qing", so its
        // callback can be called as the page would call it.
        QingLoginJSInterface qing = (QingLoginJSInterface) shadowOf(page).getJavascriptInterface("qing");
        // A code the server never issued signs nobody in.
        qing.loginCallback("unknown");
        // The failure shows as the login_fail toast, and nobody is signed in.
        until(() -> activity.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(NoteServiceClient.getInstance().isSignIn());
        pageSignsIn(activity, qing::loginCallback);
    }

    @Test
    public void cnLoginPageSignsInThroughTheQingBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // NoteHost.cnLoginPage brings up the CN page and returns its WebView. That page loads
        // /v1/accountlogin rather than the signup page.
        WebView page = NoteHost.cnLoginPage(activity);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/v1/accountlogin"));
        // The CN page registers a WebLoginJsInterface under the same name "qing". Its callback
        // drives the same sign-in checks.
        pageSignsIn(activity, ((WebLoginJsInterface) shadowOf(page).getJavascriptInterface("qing"))::loginCallback);
    }

    /** The EN login page started with this intent, given a name and password: its RESULT_OK result. */
    private static Intent loggedInAs(Intent start, String name, String password) throws Exception {
        // The start intent decides what the screen is for, such as re-login after an ended session
        // or passcode verification.
        Activity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) login.findViewById(R.id.username_edit)).setText(name);
        ((EditText) login.findViewById(R.id.pwd_edit)).setText(password);
        login.findViewById(R.id.login).performClick();
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result intent carries the signed-in user's id as "result_user_id", which the
        // passcode screen compares.
        return shadowOf(login).getResultIntent();
    }

    @Test
    public void forgottenPasscodeIsClearedByVerifyingTheSignedInUser() throws Exception {
        NoteServiceClient client = NoteServiceClient.getInstance();
        NoteHost.<Void>call(r -> client.login("alice", "secret", "en", r));
        // The passcode is set before SettingActivity opens, so the lock covers the screen on
        // start.
        PasscodeStore.setPasscode("2468");
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        // The lock is reached through the root view of its indicator layout, and the buttons are
        // then looked up under that root.
        View lock = screen.get().findViewById(R.id.passcode_indicator_layout).getRootView();
        assertTrue(lock.isShown());
        // A wrong code offers the way out for a signed-in user: verify through login.
        for (int i = 0; i < 4; i++) {
            lock.findViewById(R.id.home_number_1).performClick();
        }
        assertTrue(lock.findViewById(R.id.passcode_delete_title_text).isShown());
        lock.findViewById(R.id.passcode_delete_title_text).performClick();
        Intent verify = shadowOf(app).getNextStartedActivity();
        assertEquals("LOGIN_TYPE_VERIFY", verify.getStringExtra("type"));

        // Another account's identity does not clear it.
        server.area(AccountHandler.class).addAccount("bob", "hidden");
        // bob's login result is handed to the screen. The ids differ from the signed-in alice, so
        // the screen shows the reset-fail toast and keeps the passcode.
        shadowOf(screen.get()).receiveResult(verify, Activity.RESULT_OK, loggedInAs(verify, "bob", "hidden"));
        assertEquals(app.getString(R.string.public_passcode_reset_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(PasscodeStore.isPasscodeSet());

        // alice's result carries the online user's id, which is what clears the passcode.
        Intent result = loggedInAs(verify, "alice", "secret");
        assertEquals(client.getOnlineUser().getId(), result.getStringExtra("result_user_id"));
        shadowOf(screen.get()).receiveResult(verify, Activity.RESULT_OK, result);
        assertFalse(PasscodeStore.isPasscodeSet());
        // Gives the lock a second to close. The assertion accepts both outcomes: the indicator
        // gone from the screen, or present but hidden.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.get().findViewById(R.id.passcode_indicator_layout) == null
                || !screen.get().findViewById(R.id.passcode_indicator_layout).isShown());
    }

    /** Signs alice in (region cn: her id stays plain) and opens the account screen from the Me tab. */
    private Activity accountScreen() throws Exception {
        NoteServiceClient client = NoteServiceClient.getInstance();
        // Signs in with the region cn before MainActivity is built, so the Me tab shows a
        // signed-in user.
        NoteHost.<Void>call(r -> client.login("alice", "secret", "cn", r));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 3 is the Me tab; tapping its avatar starts the account screen.
        main.selectTab(3);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.avatar).performClick();
        Intent account = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountInfoSettingActivity.class.getName(), account.getComponent().getClassName());
        return Robolectric.buildActivity(AccountInfoSettingActivity.class, account).setup().get();
    }

    private AccountProfile profileOnServer() {
        // Reads alice's profile from the server's user store, creating an empty AccountProfile if
        // none exists yet.
        return server.user("alice").get(AccountProfile.class, AccountProfile::new);
    }

    @Test
    public void nicknameIsChangedFromTheAccountScreenWithinItsLength() throws Exception {
        Activity account = accountScreen();
        account.findViewById(R.id.me_account_nickname_linearlayout).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText edit = dialog.findViewById(R.id.new_nickname_dialog_edit_text);

        // Weighted length 30: a CJK character counts two, so 16 of them are cut to 15.
        edit.setText("");
        // append goes through the field's input filter. Worked example: 16 characters at weight 2
        // would be 32. The filter keeps 15 of them (30), and the too-much-words hint is shown.
        edit.append("测测测测测测测测测测测测测测测测");
        assertEquals(15, edit.getText().length());
        assertTrue(dialog.findViewById(R.id.new_nickname_dialog_too_much_word).isShown());
        // Spaces and punctuation are refused and the dialog stays.
        edit.setText("Alice A.");
        dialog.findViewById(R.id.new_nickname_dialog_ok).performClick();
        assertEquals(account.getString(R.string.public_invalid_characters), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        edit.setText("Alice_A");
        dialog.findViewById(R.id.new_nickname_dialog_ok).performClick();
        TextView shown = account.findViewById(R.id.me_account_nickname_user);
        // The screen updates once the server has answered. After that, both the server profile and
        // the client's user carry the new name.
        until(() -> "Alice_A".equals(shown.getText().toString()));
        assertEquals("Alice_A", profileOnServer().nickname);
        assertEquals("Alice_A", NoteServiceClient.getInstance().getOnlineUser().getNickname());
    }

    @Test
    public void avatarFromAPickedPictureIsCroppedAndUploaded() throws Exception {
        Activity account = accountScreen();
        // The storage permission is granted first, so the dialog choice leads straight to the
        // picker.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        account.findViewById(R.id.me_account_avatar_linearlayout).performClick();
        // The dialog's second option leads to an ACTION_GET_CONTENT intent, as asserted next.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok2_text).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The gallery hands back a 40x30 picture.
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is a file URI to the picture, returned with RESULT_OK.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // Tapping done in the cropper finishes with RESULT_OK. That result intent is then handed
        // back to the account screen.
        cropper.findViewById(R.id.crop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The upload runs in the background. The test first waits for the server to store a
        // picture, then for the client's avatar to equal it.
        until(() -> !profileOnServer().pic.isEmpty());
        until(() -> profileOnServer().pic.equals(NoteServiceClient.getInstance().getOnlineUser().getAvatar()));
    }
}
