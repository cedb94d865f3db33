package cn.norvavio.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import cn.norvavio.note.noteservice.core.NoteService;

import org.robolectric.Robolectric;

/**
 * The host's part for tests, as in StartProgram: the real NoteService, created as Android creates
 * a bound service, answers the app's bindService; automatic time is on.
 */
public final class NoteHost {

    private NoteHost() {
    }

    public static NoteService bindNoteService(Application app) {
        Settings.System.putInt(app.getContentResolver(), "auto_time", 1);
        NoteService service = Robolectric.buildService(NoteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NoteService.class),
                service.onBind(new Intent(app, NoteService.class)));
        return service;
    }

    /** The intent the launcher sends: MAIN/LAUNCHER of the package. */
    static Intent launcherIntent(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }
}
