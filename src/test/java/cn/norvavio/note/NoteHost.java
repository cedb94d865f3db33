package cn.norvavio.note;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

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
}
