package cn.norvavio.note.remind;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test support: waiting for NoteServiceClient's answers (NoteHost binds the real NoteService).
 */
public final class NoteServiceTestSupport {

    private NoteServiceTestSupport() {
    }

    /** Runs one client call and returns what it delivered, idling the main looper meanwhile. */
    public static <T> T call(Consumer<NoteServiceClient.ClientCallback<T>> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        call.accept(new NoteServiceClient.ClientCallbackAdapter<T>() {
            @Override
            public void onDeliverData(T data) {
                result.set(data);
            }

            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                done.set(true);
            }
        });
        until(done::get);
        return result.get();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
