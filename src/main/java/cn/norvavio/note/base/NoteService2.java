/*
 * Forwards every static call unchanged to a single NoteServerApi, which api() creates as a
 * NoteServerImpl on first use and then reuses. Callers use the static methods whose names end in
 * 2, plus isSignedIn and login. Results come back through the Callback or ResultCallback passed
 * in.
 */
package cn.norvavio.note.base;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import cn.norvavio.note.noteservice.NoteServerImpl;

import java.util.List;

/**
 * Static entry to the note service for the editor: each call goes to one NoteServerApi.
 */
public class NoteService2 {

    /**
     * Each method takes the same parameters, in the same order, as the static wrapper that calls
     * it, so any change here must be mirrored in that wrapper.
     */
    public interface NoteServerApi {
        boolean isSign();

        void doLogin(FragmentActivity activity, Runnable action);

        void logout(boolean b, Callback<Boolean> callback);

        String getFileKey(String s);

        void getGroup(String s, Callback<String> callback);

        void getRemind(String s, Callback<long[]> callback);

        void setGroup(String s, String s1);

        void setRemind(String s, long l, int i, Callback<Boolean> callback);

        void setThumbnail(String s, String s1);

        void shiftDeleteNote(String s, Callback<Boolean> callback);

        void showSaveToGroupDialog(Context context, List<String> list, boolean fromCalendar, boolean fromGroup, Callback<String> callback);

        void starNote(String s, int i, Callback<Boolean> callback);

        void syncAttachment(String s, String s1, String s2, Callback<Boolean> callback);

        void updateAndDeleteNote(String key, String title, String content, String fileKey, String param, Callback<Boolean> callback);

        void updateAttachment(String s, String s1, boolean b);

        void updateNote(String key, String title, String content, String fileKey, String param, boolean b, Callback<Boolean> callback);

        void checkNoteCoreConflict(String id);

        void applyNoteCoreConflict(String key, String title, String content, String fileKey, String param);

        void deleteNote(String id, Callback<Boolean> callback);

        void restoreNote(String id, ResultCallback<List<String>> callback);
    }

    /**
     * Set once by api() and never replaced or cleared by this class.
     */
    private static NoteServerApi sApi;

    /**
     * synchronized ensures that concurrent first calls build only one NoteServerImpl; later calls
     * still take the lock but return the stored instance.
     */
    private static synchronized NoteServerApi api() {
        if (sApi == null) {
            sApi = new NoteServerImpl();
        }
        return sApi;
    }

    /**
     * Unlike the other wrappers, isSignedIn and login drop the 2 suffix and rename isSign and
     * doLogin.
     */
    public static boolean isSignedIn() {
        return api().isSign();
    }

    public static void login(FragmentActivity activity, Runnable action) {
        api().doLogin(activity, action);
    }

    /**
     * Synchronous: the implementation's answer is returned directly, and no callback is taken.
     */
    public static String getFileKey2(String s) {
        return api().getFileKey(s);
    }

    public static void getGroup2(String s, Callback<String> callback) {
        api().getGroup(s, callback);
    }

    public static void getRemind2(String s, Callback<long[]> callback) {
        api().getRemind(s, callback);
    }

    /**
     * setGroup2, setThumbnail2, updateAttachment2, checkNoteCoreConflict2 and
     * applyNoteCoreConflict2 return nothing and take no callback, so a caller cannot learn from
     * them whether they succeeded.
     */
    public static void setGroup2(String s, String s1) {
        api().setGroup(s, s1);
    }

    public static void setRemind2(String s, long l, int i, Callback<Boolean> callback) {
        api().setRemind(s, l, i, callback);
    }

    public static void setThumbnail2(String s, String s1) {
        api().setThumbnail(s, s1);
    }

    public static void shiftDeleteNote2(String s, Callback<Boolean> callback) {
        api().shiftDeleteNote(s, callback);
    }

    /**
     * Passes the Context and both flags through unchanged; the chosen result arrives through the
     * callback.
     */
    public static void showSaveToGroupDialog2(Context context, List<String> list, boolean fromCalendar, boolean fromGroup, Callback<String> callback) {
        api().showSaveToGroupDialog(context, list, fromCalendar, fromGroup, callback);
    }

    public static void starNote2(String s, int i, Callback<Boolean> callback) {
        api().starNote(s, i, callback);
    }

    public static void syncAttachment2(String s, String s1, String s2, Callback<Boolean> callback) {
        api().syncAttachment(s, s1, s2, callback);
    }

    /**
     * Both update calls pass the same five note fields in the order key, title, content, fileKey,
     * param; updateNote2 adds a boolean before the callback.
     */
    public static void updateAndDeleteNote2(String key, String title, String content, String fileKey, String param, Callback<Boolean> callback) {
        api().updateAndDeleteNote(key, title, content, fileKey, param, callback);
    }

    public static void updateAttachment2(String s, String s1, boolean b) {
        api().updateAttachment(s, s1, b);
    }

    public static void updateNote2(String key, String title, String content, String fileKey, String param, boolean b, Callback<Boolean> callback) {
        api().updateNote(key, title, content, fileKey, param, b, callback);
    }

    public static void checkNoteCoreConflict2(String id) {
        api().checkNoteCoreConflict(id);
    }

    public static void applyNoteCoreConflict2(String key, String title, String content, String fileKey, String param) {
        api().applyNoteCoreConflict(key, title, content, fileKey, param);
    }

    public static void deleteNote2(String id, Callback<Boolean> callback) {
        api().deleteNote(id, callback);
    }

    /**
     * The only call that reports through ResultCallback rather than Callback; its result is a list
     * of strings.
     */
    public static void restoreNote2(String id, ResultCallback<List<String>> callback) {
        api().restoreNote(id, callback);
    }
}
