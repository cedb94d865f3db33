/*
 * Test helper for the host side of the app: it makes note-service binding behave as it would in a
 * fresh process, drives the login screen to its web page, and turns the callback calls of the note
 * client, the editor facade and the cloud API into blocking calls. Every blocking call waits
 * through until, which keeps the main looper running so that work the service posts back to it
 * still runs. Static singletons and AccountConfig outlive a test in one JVM. newNoteService must
 * therefore run before the app binds, and startCloud must run before any api call.
 */
package cn.norvavio.note;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.account.AccountConfig;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.noteservice.InitConfig;
import cn.norvavio.note.noteservice.NoteServiceApi;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.noteservice.core.NoteService;
import localcloud.AccountHandler;
import localcloud.LocalCloudServer;

/**
 * The host's part for tests, as in StartProgram: the real NoteService answers the app's
 * bindService (Robolectric creates and binds it from the manifest as Android does, since the build
 * sets robolectric.bindRealServices, so even the bind LifeNoteApp makes while it starts reaches
 * it); automatic time is on.
 */
public final class NoteHost {

    private NoteHost() {
    }

    /**
     * Only turns the system auto_time setting on (value 1); the binding itself comes from
     * Robolectric's real-service binding.
     */
    public static void bindNoteService(Application app) {
        Settings.System.putInt(app.getContentResolver(), "auto_time", 1);
    }

    /**
     * As in a new process: the note client and its controller start unbound (their singletons
     * outlive a test in one JVM), and the app's bindService reaches a new NoteService.
     */
    public static void newNoteService(Application app) throws Exception {
        // Both classes are looked up by name in the controller package, and both must declare a
        // field named mInstance, otherwise getDeclaredField throws NoSuchFieldException.
        for (String name : new String[]{"NoteServiceClient", "NoteServiceController"}) {
            clearStatic(Class.forName("cn.norvavio.note.noteservice.controller." + name), "mInstance");
        }
        // setupService creates the service and runs onCreate; its onBind binder is registered for
        // this component, so any later bindService from the app gets this instance.
        NoteService service = Robolectric.setupService(NoteService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NoteService.class),
                service.onBind(new Intent(app, NoteService.class)));
    }

    /** Clears a static field: a singleton that outlives a test in one JVM. */
    public static void clearStatic(Class<?> type, String field) throws Exception {
        // getDeclaredField sees only fields declared on this class, not inherited ones, and set
        // with a null target works only on a static field.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Opens a login screen's CN web sign-in (region switch, privacy box, login): its page. */
    public static WebView cnLoginPage(Activity login) {
        // Each click is followed by an idle so that the work it posts runs before the next view is
        // looked up.
        ShadowLooper.idleMainLooper();
        login.findViewById(R.id.overseas_switch_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((CheckBox) login.findViewById(R.id.allow_privacy_check_box)).setChecked(true);
        login.findViewById(R.id.login).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the dialog shown most recently; if no dialog was shown, getLatestDialog gives null
        // and this line throws.
        return ShadowDialog.getLatestDialog().findViewById(R.id.home_roaming_login_webview);
    }

    /** The intent the launcher sends: MAIN/LAUNCHER of the package. */
    public static Intent launcherIntent(Application app) {
        // Gives null when the package has no MAIN/LAUNCHER activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** One NoteServiceClient call's answer: what it delivered, then its error code (0 = success). */
    public static final class Answer<T> extends NoteServiceClient.ClientCallbackAdapter<T> {
        /**
         * volatile because the callbacks may arrive on service threads while the test thread polls
         * in await.
         */
        public volatile T data;
        /**
         * A boxed Integer so that null ("no answer yet") can be told apart from 0 (success).
         */
        private volatile Integer error;

        @Override
        public void onDeliverData(T result) {
            data = result;
        }

        @Override
        public void onSuccess() {
            // onSuccess leaves data as onDeliverData set it, or null if nothing was delivered.
            error = 0;
        }

        @Override
        public void onError(int errorCode, String errMsg) {
            error = errorCode;
        }

        /** Waits for the answer and returns its error code (0 = success). */
        public int await() {
            // Only onSuccess or onError ends the wait; a delivery alone does not.
            until("an answer from the note service", () -> error != null);
            return error;
        }
    }

    /** Runs a NoteServiceClient call and returns what it delivered; it must succeed. */
    public static <T> T call(Consumer<NoteServiceClient.ClientCallback<T>> call) {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        // On failure the assertion message shows the service's error code in place of the expected
        // 0.
        assertEquals(0, answer.await());
        return answer.data;
    }

    /** Runs an editor-facade call (NoteService2) and returns its result. */
    public static <T> T editor(Consumer<Callback<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The lambda is the Callback; the first answer counts the latch down to 0, and a later
        // answer would overwrite result.
        call.accept(value -> {
            result.set(value);
            done.countDown();
        });
        // The latch is polled through until, not awaited, so the main looper keeps running while
        // the answer is pending.
        until("an answer from the note service", () -> done.getCount() == 0);
        return result.get();
    }

    /** Runs the main looper, waiting real time as well, until the condition holds (20 s at most). */
    public static void until(String what, BooleanSupplier condition) {
        // The condition is checked before anything idles, so a condition that already holds
        // returns at once; 1000 failed checks of about 20 ms each give the 20 s limit.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out: " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The local cloud with the account alice/secret, and the service's cloud calls pointed at it
     * as LifeNoteApp.initEnvironment and NoteServiceImpl.initConfig do (for tests without the app).
     */
    public static LocalCloudServer startCloud() throws Exception {
        LocalCloudServer server = LocalCloudServer.start();
        // The account lives in the server's AccountHandler area and is present only for this
        // server instance.
        server.area(AccountHandler.class).addAccount("alice", "secret");
        // These values stay on the AccountConfig singleton for the rest of the JVM.
        AccountConfig.getInstance().setAccessId("YOUR_ACCESS_ID");
        AccountConfig.getInstance().setAccessKey("YOUR_ACCESS_KEY");
        // The three URLs come from ServerConfig's static fields, so they point wherever
        // ServerConfig points.
        InitConfig config = new InitConfig();
        config.setNoteServerUrl(ServerConfig.noteServer);
        config.setAccountServerUrl(ServerConfig.accountServer);
        config.setS3RedirectUrl(ServerConfig.s3RedirectServer);
        NoteServiceApi.initializeEnv(config);
        return server;
    }

    /** One cloud call of the service (NoteServiceApi). */
    public interface ApiCall<T> {
        void run(NoteServiceApi.ApiCallback<T> callback);
    }

    /** Runs a cloud call: its data, or the failure code in {@code failure}. */
    private static <T> T api(ApiCall<T> call, AtomicInteger failure) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        // Success and failure both release the latch, and only the first answer is awaited.
        call.run(new NoteServiceApi.ApiCallbackAdapter<T>() {
            @Override
            public void onSuccess(T data) {
                result.set(data);
                done.countDown();
            }

            @Override
            public void onFail(int errorCode) {
                // A failure is recorded by its code; a failure reported with code 0 looks exactly
                // like success to the callers.
                failure.set(errorCode);
                done.countDown();
            }
        });
        until("an answer from the cloud", () -> done.getCount() == 0);
        // On failure result was never set, so the caller gets null.
        return result.get();
    }

    /** Runs a cloud call that must succeed and returns its data. */
    public static <T> T api(ApiCall<T> call) {
        AtomicInteger failure = new AtomicInteger();
        T data = api(call, failure);
        // Checked after the call has ended, so a failure shows up as an assertion on the failure
        // code.
        assertEquals(0, failure.get());
        return data;
    }

    /** Runs a cloud call and returns its failure code (0 = success). */
    public static <T> int apiFailure(ApiCall<T> call) {
        AtomicInteger failure = new AtomicInteger();
        api(call, failure);
        return failure.get();
    }
}
