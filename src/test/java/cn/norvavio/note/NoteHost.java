package cn.norvavio.note;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cn.norvavio.note.base.Callback;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

/**
 * The host's part for tests, as in StartProgram: the real NoteService answers the app's
 * bindService (Robolectric creates and binds it from the manifest as Android does, since the build
 * sets robolectric.bindRealServices, so even the bind LifeNoteApp makes while it starts reaches
 * it); automatic time is on.
 */
public final class NoteHost {

    private NoteHost() {
    }

    public static void bindNoteService(Application app) {
        Settings.System.putInt(app.getContentResolver(), "auto_time", 1);
    }

    /** The intent the launcher sends: MAIN/LAUNCHER of the package. */
    static Intent launcherIntent(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** One NoteServiceClient call's answer: what it delivered, then its error code (0 = success). */
    public static final class Answer<T> extends NoteServiceClient.ClientCallbackAdapter<T> {
        public volatile T data;
        private volatile Integer error;

        @Override
        public void onDeliverData(T result) {
            data = result;
        }

        @Override
        public void onSuccess() {
            error = 0;
        }

        @Override
        public void onError(int errorCode, String errMsg) {
            error = errorCode;
        }

        /** Waits for the answer and returns its error code (0 = success). */
        public int await() {
            until("an answer from the note service", () -> error != null);
            return error;
        }
    }

    /** Runs a NoteServiceClient call and returns what it delivered; it must succeed. */
    public static <T> T call(Consumer<NoteServiceClient.ClientCallback<T>> call) {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        assertEquals(0, answer.await());
        return answer.data;
    }

    /** Runs an editor-facade call (NoteService2) and returns its result. */
    public static <T> T editor(Consumer<Callback<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        call.accept(value -> {
            result.set(value);
            done.countDown();
        });
        until("an answer from the note service", () -> done.getCount() == 0);
        return result.get();
    }

    /** Runs the main looper, waiting real time as well, until the condition holds (20 s at most). */
    public static void until(String what, BooleanSupplier condition) {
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
}
