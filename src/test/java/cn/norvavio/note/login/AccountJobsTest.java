/*
 * Exercises the account calls of NoteServiceApi against a LocalCloudServer started before and
 * stopped after every test. It also covers the third-party login manager on a device that has none
 * of the platform apps. NoteHost.api runs a callback-style call and returns its result. apiFailure
 * returns the nonzero error code the call failed with. The tests chain these calls, so the session
 * token from one call feeds the next.
 */
package cn.norvavio.note.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;


import cn.norvavio.note.NoteHost;
import cn.norvavio.note.login.state.ThirdPartyLoginListener;
import cn.norvavio.note.login.thirdparty.platform.ThirdPartyLoginManager;
import cn.norvavio.note.login.thirdparty.platform.TokenFetcher;
import cn.norvavio.note.noteservice.NoteServiceApi;
import cn.norvavio.sdk.account.session.Session;
import cn.norvavio.sdk.account.session.UserInfo;

import localcloud.AccountSessionHandler;
import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The account calls of the app (NoteServiceApi over AccountApi) against the local account
 * stand-in, and the third-party sign-in buttons with no platform app on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalCloudServer server;

    @Before
    public void startCloud() throws Exception {
        // The tests rely on this server already knowing the account alice with password secret.
        server = NoteHost.startCloud();
    }

    @After
    public void stopCloud() {
        // Stopping it after each test lets the next test start a server of its own.
        server.stop();
    }

    @Test
    public void passwordSignInOpensASessionAndAWrongPasswordIsRefused() throws Exception {
        Session session = NoteHost.api(cb -> NoteServiceApi.login("alice", "secret", cb));
        assertEquals("alice", session.getUserId());
        // The session id is the token that the later calls (user detail, nickname, avatar, logout)
        // take.
        assertFalse(session.getWpsSid().isEmpty());

        // Covers both refusals: the right user with the wrong password, and a user the server does
        // not know.
        assertTrue(NoteHost.<Session>apiFailure(cb -> NoteServiceApi.login("alice", "wrong", cb)) != 0);
        assertTrue(NoteHost.<Session>apiFailure(cb -> NoteServiceApi.login("nobody", "secret", cb)) != 0);
    }

    @Test
    public void webLoginCodeIsExchangedOnceForTheAccountsSession() throws Exception {
        // issueCode comes from the server's session area and yields a code tied to alice.
        String code = server.area(AccountSessionHandler.class).issueCode("alice");
        Session session = NoteHost.api(cb -> NoteServiceApi.getExchange(code, cb));
        assertEquals("alice", session.getUserId());
        assertEquals("alice", NoteHost.<UserInfo>api(cb -> NoteServiceApi.getUserDetail(session.getWpsSid(), cb)).userId);

        // Exchanging the same code a second time fails, so a code gives one session only.
        assertTrue(NoteHost.<Session>apiFailure(cb -> NoteServiceApi.getExchange(code, cb)) != 0);
    }

    @Test
    public void thirdPartyButtonsWithoutTheAppFallBackToTheWebsitePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        // The listener records each callback by name, in order, so a platform's whole run can be
        // compared as one list string.
        ThirdPartyLoginListener listener = new ThirdPartyLoginListener() {
            public void onStart() { events.add("start"); }
            public void onTokenReceived(String p, String t, String u, String un, String r) { events.add("token"); }
            public void onError() { events.add("error"); }
            public void onNotInstalled() { events.add("notInstalled"); }
            public void onFinished() { events.add("finished"); }
            public void onCancel() { events.add("cancel"); }
        };
        // The list is cleared for each platform, so each assertion sees only that platform's
        // callbacks.
        for (String platform : new String[]{"qq", "sina", "xiaomi", "wechat"}) {
            events.clear();
            new ThirdPartyLoginManager().loginWithFlag(activity, platform, listener, true);
            // List.toString gives "[notInstalled]": exactly one callback, with no start, error or
            // finished around it. The platform name is the failure message.
            assertEquals(platform, "[notInstalled]", events.toString());
        }

        // The website sign-in page the code then opens comes from the account server.
        String url = new TokenFetcher().fetchToken("facebook");
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/oauth/login?utype=facebook"));
    }

    @Test
    public void accountInfoChangesAndSignOutEndsTheSession() throws Exception {
        Session session = NoteHost.api(cb -> NoteServiceApi.login("alice", "secret", cb));
        String token = session.getWpsSid();

        assertTrue(NoteHost.<Boolean>api(cb -> NoteServiceApi.setUserNickName(token, "Alice A.", cb)));
        // Only the picture value returned by the upload is compared later, not the bytes. So a
        // three-byte file is enough here.
        File picture = tmp.newFile("avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3});
        }
        String pic = NoteHost.api(cb -> NoteServiceApi.updateUserAvatar(picture.getPath(), token, "alice", 0, 0, 3, 1, cb));
        UserInfo user = NoteHost.api(cb -> NoteServiceApi.getUserDetail(token, cb));
        assertEquals("Alice A.", user.nickname);
        // The user detail reports the same picture value that the upload returned.
        assertEquals(pic, user.picture);

        NoteHost.<Void>api(cb -> NoteServiceApi.logout(token, cb));
        // A session the server no longer knows reads as -2010 (not signed in).
        assertEquals(-2010, NoteHost.<cn.norvavio.sdk.account.session.SessionSummary>apiFailure(cb -> NoteServiceApi.validToken(token, cb)));
    }
}
