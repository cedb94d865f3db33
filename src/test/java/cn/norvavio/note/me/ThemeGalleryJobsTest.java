/*
 * Stores a custom theme through the bound note service, opens the theme gallery, and checks that
 * applying the stored theme, and then the default, recolours the gallery's title. Setup resets the
 * passcode, the service client and the ThemeManager cache as a new process would. The service
 * answers on its own thread and delivers its answers through the main looper. So every wait idles
 * the looper between short real sleeps or latch waits, up to a bounded number of rounds.
 */
package cn.norvavio.note.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.norvavio.note.NoteHost;
import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.noteservice.core.NoteService;
import cn.norvavio.note.theme.ThemeActivity;
import cn.norvavio.note.theme.ThemeManager;
import cn.norvavio.note.theme.ThemeServerImpl;

/**
 * The theme gallery: stored themes listed, one applied and back to the default, with the real
 * NoteService bound in-process as the host does it (a class of its own: each app start is a new
 * process).
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeGalleryJobsTest {
    private Application app;

    /**
     * A callback whose onSuccess releases a latch with a count of one. The other callbacks keep
     * the adapter's behaviour, so a failure leaves the latch up and await then fails.
     */
    private static class Done extends NoteServiceClient.ClientCallbackAdapter<Void> {
        final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void onSuccess() {
            latch.countDown();
        }

        /** The service connection and the answer come through the main looper. */
        void await() throws InterruptedException {
            // At most 400 rounds of 50 ms, about 20 seconds, before the assertion below reports
            // that no answer came.
            for (int i = 0; i < 400 && latch.getCount() > 0; i++) {
                ShadowLooper.idleMainLooper();
                latch.await(50, TimeUnit.MILLISECONDS);
            }
            assertEquals(0, latch.getCount());
        }
    }

    @Before
    public void bindService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PasscodeStore.setPasscode("NULL_CODE_VALUE");
        // As in a new process: the client, its controller and the theme cache start unbound.
        NoteHost.newNoteService(app);
        NoteHost.clearStatic(ThemeManager.class, "sInstance");
        ITheme.setProvider(new ThemeServerImpl());
    }

    @Test
    public void galleryListsStoredThemesAndApplyingOneRecoloursOpenScreens() throws Exception {
        ThemeInfo theme = new ThemeInfo();
        theme.setId("green");
        theme.setTxtColor1("#FF00AA00");
        theme.setFillingColor1("#FFEEFFEE");
        Done saved = new Done();
        NoteServiceClient.getInstance().createOrUpdateTheme(theme, saved);
        saved.await();

        Activity gallery = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // The loop below polls up to 200 times, 50 ms apart, until the adapter holds two items.
        RecyclerView list = gallery.findViewById(R.id.recycler);
        // the stored themes come from the service's thread
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Two seconds of looper time let delayed posts run after the list has filled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two items: the stored theme and the default.
        assertEquals(2, list.getAdapter().getItemCount());
        TextView title = gallery.findViewById(R.id.title_text);
        // Captured before any switch, so the second switch can be checked as a return to this
        // colour.
        int defaultColor = title.getCurrentTextColor();

        // the stored theme sorts first, the default last
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.use).performClick();
        assertEquals(Color.parseColor("#FF00AA00"), colourAfterSwitch(title, defaultColor));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.use).performClick();
        assertEquals(defaultColor, colourAfterSwitch(title, Color.parseColor("#FF00AA00")));
    }

    /** The service switches on its own thread; its broadcast comes through the main looper. */
    private static int colourAfterSwitch(TextView title, int before) throws InterruptedException {
        // Returns as soon as the colour differs from before, or returns the unchanged colour after
        // about 10 seconds; the caller's assertion then rejects that.
        for (int i = 0; i < 200 && title.getCurrentTextColor() == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return title.getCurrentTextColor();
    }
}
