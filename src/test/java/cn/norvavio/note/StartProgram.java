/*
 * Runs the whole app once under Robolectric, as a device would after a launcher tap, then writes
 * what the screen shows to a PNG. The local cloud server is started first, so the app's network
 * calls have something to answer them. The launcher activity is found from the manifest and
 * started with the launcher's intent. The main looper then runs for a configurable stretch of
 * simulated time. drawScreen composites the activity window with any dialog that is showing.
 */
package cn.norvavio.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import localcloud.LocalCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host that starts the program (README, "Start the program"): Robolectric creates the
 * Application named in the manifest (LifeNoteApp); this host binds the note service, starts the
 * launcher activity the way the launcher does, lets the main looper run, and saves what the
 * screen shows as a PNG. It does nothing of the app's own work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same setting NoteHost.bindNoteService writes.
        Settings.System.putInt(app.getContentResolver(), "auto_time", 1);
        // The vendor's servers: the local stand-in at the app's base-URL setting (stubs/localcloud).
        LocalCloudServer cloud = LocalCloudServer.start();

        // The note service: Robolectric creates and binds the real NoteService from the manifest
        // whenever the app binds it, as Android does (robolectric.bindRealServices, set in the build).

        // The launcher's intent: the MAIN/LAUNCHER activity of the package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The flags a launcher adds when it starts an app's task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The class name comes from the manifest through the launch intent; getComponent is null,
        // and this throws, if the package has no launcher activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible, so its window gets
        // laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The note.runSeconds system property, default 4. idleFor advances Robolectric's clock and
        // runs the tasks that become due; no real time passes.
        long seconds = Long.getLong("note.runSeconds", 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));

        // The note.screenshot property, or the default, which is relative to the working
        // directory.
        File out = new File(System.getProperty("note.screenshot", "target/screenshots/start.png"));
        // getAbsoluteFile is needed because a bare file name has no parent directory of its own.
        out.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap screen = drawScreen(activity);
        try (FileOutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        // The cloud is stopped only when every earlier step succeeded.
        cloud.stop();
    }

    /** The activity's window, with the dialog that is showing (if any) drawn centred over it. */
    private static Bitmap drawScreen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, which a window that was never laid out would have.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB bitmap is transparent, so the white fill stands in for the screen's
        // background.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            // Black at alpha 0x99 (153 of 255) dims the activity under the dialog.
            canvas.drawColor(0x99000000);
            canvas.save();
            // For example, a 1080×1920 window and an 800×600 dialog translate by (140, 660); save
            // and restore undo the shift.
            canvas.translate((width - dv.getWidth()) / 2f, (height - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
