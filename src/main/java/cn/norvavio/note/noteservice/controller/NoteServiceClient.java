/*
 * Lazily created singleton facade over NoteServiceController for UI code. Each asynchronous method
 * forwards its arguments to the controller, often adding the signed-in user's id first. It wraps
 * the caller's ClientCallback in a ServiceCallback that adapts the Bundle-based service events:
 * success and progress pass straight through, errors are decoded into an int code and a message,
 * and result data is parsed from a JSON string with Gson. That parsing yields either one object of
 * a given class or a list of a given generic type. A few methods return controller values
 * synchronously, and doLogin either launches the login activity or hands a pending action to an
 * AuthGateFragment.
 */
package cn.norvavio.note.noteservice.controller;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import note.storage.NoteFiles;

import cn.norvavio.note.base.LocaleUtils;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.login.AuthGateFragment;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.aidl.NoteServiceCallback;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NoteServiceClient {

    /**
     * No-op base class, so callers override only the events they need.
     */
    public static class ClientCallbackAdapter<T> implements ClientCallback<T> {

        @Override
        public void onSuccess() {
        }

        @Override
        public void onDeliverData(T result) {
        }

        @Override
        public void onError(int errorCode, String errMsg) {
        }

        @Override
        public void onProgress(long total, long progress) {
        }
    }

    /**
     * onDeliverData receives either the parsed result or the default chosen by the calling method;
     * onError receives a code of -1 when the service sent no numeric code.
     */
    public interface ClientCallback<T> {

        void onSuccess();

        void onDeliverData(T result);

        void onError(int errorCode, String errMsg);

        void onProgress(long total, long progress);
    }

    /**
     * Adapts one service callback to one client callback; the constructor used decides whether
     * callback or listCallback is set, and each event goes to whichever one is non-null.
     */
    private class ServiceCallback<T> extends NoteServiceCallback {

        ClientCallback<T> callback;
        ClientCallback<List<T>> listCallback;
        Class<T> clz;
        Type typeOfT;
        /**
         * Delivered instead of a parsed value when the Bundle is null or its result string is
         * empty; used only on the single-object path.
         */
        T def;

        /**
         * Single-object form: results are parsed into clz, falling back to def.
         */
        public ServiceCallback(ClientCallback<T> callback, T def,
                Class<T> clz) {
            this.callback = callback;
            this.clz = clz;
            this.def = def;
        }

        /**
         * List form: typeOfT must describe the whole List<T> (for example a TypeToken<List<Note>>
         * type), and the fallback is an empty list.
         */
        public ServiceCallback(ClientCallback<List<T>> callback, Type typeOfT) {
            this.listCallback = callback;
            this.typeOfT = typeOfT;
        }

        @Override
        public void onHandleData(Bundle resultData) {
            if (listCallback != null) {
                handleDeliverData(resultData, listCallback, typeOfT);
            }

            if (callback != null) {
                handleDeliverData(resultData, callback, def, clz);
            }
        }

        @Override
        public void onSuccess() {
            if (listCallback != null) {
                listCallback.onSuccess();
            }

            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public void onError(Bundle resultData) {

            // Both callbacks receive the same decoded code and message.
            int code = toErrorCode(resultData);
            String msg = toErrorMsg(resultData);

            if (listCallback != null) {
                listCallback.onError(code, msg);
            }

            if (callback != null) {
                callback.onError(code, msg);
            }
        }

        @Override
        public void onProgress(long total, long progress) {
            if (listCallback != null) {
                listCallback.onProgress(total, progress);
            }

            if (callback != null) {
                callback.onProgress(total, progress);
            }
        }
    }

    private static NoteServiceClient mInstance;
    private NoteServiceController mController;

    private NoteServiceClient() {
        // The controller is fetched once, and every method below delegates to this instance.
        mController = NoteServiceController.getInstance();
    }

    /**
     * Double-checked: the outer check skips locking once the instance exists, and the inner check
     * stops two threads that both saw null from each creating an instance.
     */
    public static NoteServiceClient getInstance() {
        if (mInstance == null) {
            synchronized (NoteServiceClient.class) {
                if (mInstance == null) {
                    mInstance = new NoteServiceClient();
                }
            }
        }

        return mInstance;
    }

    private <T> void handleDeliverData(Bundle resultData,
            ClientCallback<T> callback, T def, Class<T> clz) {

        // A null Bundle still produces a delivery, using the default value.
        if (resultData == null) {
            callback.onDeliverData(def);
            return;
        }

        String status = resultData.getString("cn.norvavio.note.noteservice.KEY_STATUS_CODE");

        // When the status is anything other than the OK string, nothing is delivered on this path;
        // the error case arrives separately through onError.
        if ("cn.norvavio.note.noteservice.CODE_OK".equals(status)) {

            String result = resultData.getString("cn.norvavio.note.noteservice.KEY_RESULT");

            // An empty result yields the default: for example, readNoteCountByGroupId delivers 0
            // and readIsExistTheme delivers false.
            if (TextUtils.isEmpty(result)) {
                callback.onDeliverData(def);

            } else {
                callback.onDeliverData(GsonUtils.fromJson2(result, clz));
            }

        }
    }

    private <T> void handleDeliverData(Bundle resultData,
            ClientCallback<List<T>> callback, Type typeOfT) {

        // A fresh empty list is made on each call, so every caller gets its own default instance.
        List<T> defList = new ArrayList<>();

        if (resultData == null) {
            callback.onDeliverData(defList);
            return;
        }

        String status = resultData.getString("cn.norvavio.note.noteservice.KEY_STATUS_CODE");

        if ("cn.norvavio.note.noteservice.CODE_OK".equals(status)) {

            String result = resultData.getString("cn.norvavio.note.noteservice.KEY_RESULT");

            if (TextUtils.isEmpty(result)) {
                callback.onDeliverData(defList);

            } else {
                // Uses the Gson instance from getExposeGson with the full generic type, so the
                // list elements are built as T and not as generic maps.
                callback.onDeliverData(
                        GsonUtils.getExposeGson().<List<T>>fromJson(result, typeOfT));
            }
        }
    }

    /**
     * The error code travels as a string in the result field, so "404" becomes 404; a null Bundle,
     * a missing value or a non-numeric value all end in -1, because Integer.parseInt throws
     * NumberFormatException for null and for "" too.
     */
    private int toErrorCode(Bundle resultData) {
        String s = "";
        if (resultData != null) {
            s = resultData.getString("cn.norvavio.note.noteservice.KEY_RESULT");
        }

        try {
            return Integer.parseInt(s);

        } catch (NumberFormatException e) {
            // not a numeric error code
        }

        return -1;
    }

    /**
     * Returns null when the Bundle is null or holds no message.
     */
    private String toErrorMsg(Bundle resultData) {
        if (resultData != null) {
            String errorMsg = resultData.getString("cn.norvavio.note.noteservice.KEY_RESULT_ERR_MSG");
            return errorMsg;
        }

        return null;
    }

    /**
     * Both helpers return null while signed out, so methods that pass getUserId() send a null user
     * id in that state.
     */
    private String getToken() {
        if (mController.isSignIn()) {
            return mController.getOnlineUser().getToken();
        }

        return null;
    }

    private String getUserId() {
        if (mController.isSignIn()) {
            return mController.getOnlineUser().getId();
        }

        return null;
    }

    // -- NoteServiceController API --

    public void applyNoteCoreConflict(String noteId, NoteInfo noteInfo,
            ClientCallback<Void> callback) {
        // As in the other Void-result methods, the default is null, so an OK result with no data
        // delivers null to onDeliverData.
        this.mController.applyNoteCoreConflict(noteId, noteInfo, new ServiceCallback<>(callback,
                null, Void.class));
    }

    /**
     * Fire-and-forget: there is no callback, so the caller gets no signal of completion or
     * failure.
     */
    public void checkAndClearOldNetworkLogs() {
        this.mController.checkAndClearOldNetworkLogs();
    }

    public void checkNoteCoreConflict(String noteId, String string,
            String string2, ClientCallback<Void> callback) {
        this.mController.checkNoteCoreConflict(noteId, string, string2, new ServiceCallback<>(
                callback, null, Void.class));
    }

    public void closeNote(String noteId, ClientCallback<Void> callback) {
        this.mController.closeNote(noteId, new ServiceCallback<>(callback, null, Void.class));
    }

    public void createNote(List<Note> list, ClientCallback<Void> callback) {
        // Unlike createOrUpdateNote, no user id is added here; the notes list is passed on
        // unchanged.
        this.mController.createNote(list, new ServiceCallback<>(callback, null, Void.class));
    }

    public void createOrUpdateGroup(NoteGroup group,
            ClientCallback<NoteGroup> callback) {
        // The result is parsed into a NoteGroup, with null as the default.
        this.mController.createOrUpdateGroup(getUserId(), group, new ServiceCallback<>(callback,
                null, NoteGroup.class));
    }

    public void createOrUpdateNote(NoteInfo noteInfo, boolean notSync,
            ClientCallback<Void> callback) {

        this.mController.createOrUpdateNote(getUserId(), noteInfo, notSync, new ServiceCallback<>(
                callback, null, Void.class));
    }

    public void createOrUpdateTheme(ThemeInfo theme, ClientCallback<Void> callback) {
        this.mController.createOrUpdateTheme(theme, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void deleteGroup(String string, ClientCallback<Void> callback) {
        this.mController.deleteGroup(getUserId(), string, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void deleteNote(String string, ClientCallback<Void> callback) {
        // Built as a raw ServiceCallback; with three arguments the single-object constructor is
        // chosen, just as with the diamond form.
        this.mController.deleteNote(getUserId(), string,
                new ServiceCallback(callback,
                        null, Void.class));
    }

    public void deleteNote(List<String> list, ClientCallback<Void> callback) {
        this.mController.deleteNote(getUserId(), list, new ServiceCallback(callback, null,
                Void.class));
    }

    public void doLogin(Activity activity) {
        // Starts LoginActivity from the given activity with the normal login type and request code
        // 112.
        LoginActivity.startFromActivity(activity, "LOGIN_TYPE_NORMAL", 112);
    }

    public void doLogin(FragmentActivity fragmentActivity,
            Runnable pendingAction) {
        FragmentManager supportFragmentManager = fragmentActivity.getSupportFragmentManager();
        // Adding the fragment requires a transaction, which cannot be committed on a destroyed
        // manager, so the method fails fast instead.
        if (supportFragmentManager.isDestroyed()) {
            throw new IllegalStateException("activity isDestroyed");
        }
        // The fragment is looked up by tag so that repeated calls reuse it instead of adding a
        // second one; a different fragment found under the same tag is rejected.
        Fragment f = supportFragmentManager.findFragmentByTag("LoginCallBackFragment");
        if (f != null && !(f instanceof AuthGateFragment)) {
            throw new IllegalStateException("LoginCallBackFragment  must be LoginCallBackFragment instance");
        }
        AuthGateFragment loginCallBackFragment;
        if (f == null) {
            loginCallBackFragment = new AuthGateFragment();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.add(loginCallBackFragment, "LoginCallBackFragment");
            // commit only schedules the add, but the new instance is configured right away below.
            fragmentTransaction.commit();
        } else {
            loginCallBackFragment = (AuthGateFragment) f;
        }
        loginCallBackFragment.setPendingAction(pendingAction);
        loginCallBackFragment.runWhenSignedIn();
    }

    public void downloadTheme(String id, String name, String downloadUrl,
            String path, ClientCallback<Void> callback) {

        // The theme download adds no user id; the path and URL are passed on as given.
        this.mController
                .downloadTheme(id, name, downloadUrl, path, new ServiceCallback<>(
                        callback, null, Void.class));
    }

    public ThemeInfo getActiveTheme() {
        // Synchronous; while signed out, a null user id is passed.
        return this.mController.getActiveTheme(getUserId());
    }

    /**
     * The object key is built from the locale region of the current user and the file. Any
     * Throwable, checked or not, is rethrown wrapped in a RuntimeException, so callers need not
     * declare it.
     */
    public String getFileKey(String filePath) {
        try {
            return NoteFiles.buildObjectKey(LocaleUtils.getLocaleRegion(getUserId()),
                    new File(filePath));

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

    }

    public UserInfo getOnlineUser() {
        return this.mController.getOnlineUser();
    }

    public boolean isSignIn() {
        return this.mController.isSignIn();
    }

    public void login(String string, String string2, String string4, ClientCallback<Void> callback) {
        // The login calls pass their arguments unchanged and add no user id.
        this.mController.login(string, string2, string4, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void loginByAuthResult(String string, String string2, ClientCallback<Void> callback) {
        this.mController.loginByAuthResult(string, string2, new ServiceCallback<>(callback,
                null, Void.class));
    }

    public void loginFromThirdParty(String string, String string2, String string3, String string4,
            String string5, boolean z, String string6,
            ClientCallback<Void> callback) {

        this.mController.loginFromThirdParty(string, string2, string3, string4, string5, z,
                string6, new ServiceCallback<>(callback, null, Void.class));
    }

    public void loginFromTwice(String string, String string2,
            ClientCallback<Void> callback) {
        this.mController.loginFromTwice(string, string2, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void logout(String string, String string2,
            boolean z, ClientCallback<Void> callback) {
        this.mController.logout(string, string2, z, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void openNote(String string, ClientCallback<Void> callback) {
        this.mController.openNote(string, new ServiceCallback<>(callback, null, Void.class));
    }

    public void readAllNotes(ClientCallback<List<Note>> callback) {
        // The list readers pass a TypeToken type; an OK response with an empty result delivers an
        // empty list, never null.
        this.mController.readAllNotes(getUserId(), new ServiceCallback<>(callback,
                new TypeToken<List<Note>>() {
                }.getType()));
    }

    public void readDefaultThemePreviews(ClientCallback<List<String>> callback) {
        this.mController.readDefaultThemePreviews(new ServiceCallback<>(callback,
                new TypeToken<List<String>>() {
                }.getType()));
    }

    public void readDeletedNotes(int skip, int limit,
            ClientCallback<List<Note>> callback) {
        // skip and limit go to the controller unchanged, for paging through deleted notes.
        this.mController.readDeletedNotes(getUserId(), skip, limit, new ServiceCallback<>(
                callback, new TypeToken<List<Note>>() {
                }.getType()));
    }

    public void readGroupById(String string, ClientCallback<NoteGroup> callback) {
        this.mController.readGroupById(getUserId(), string, new ServiceCallback<>(callback,
                null, NoteGroup.class));
    }

    public void readGroupNotes(String string,
            ClientCallback<List<Note>> callback) {
        this.mController.readGroupNotes(getUserId(), string, new ServiceCallback<>(callback,
                new TypeToken<List<Note>>() {
                }.getType()));
    }

    public void readGroups(
            ClientCallback<List<NoteGroup>> callback) {
        this.mController.readGroups(getUserId(), new ServiceCallback<>(callback,
                new TypeToken<List<NoteGroup>>() {
                }.getType()));
    }

    public void readIsExistNoteByUserIdWithGroupNoExist(String userId,
            List<String> list, ClientCallback<Boolean> callback) {

        // Takes userId from the caller instead of getUserId(), and defaults to false when the
        // result is empty.
        this.mController
                .readIsExistNoteByUserIdWithGroupNoExist(userId, list, new ServiceCallback<>(
                        callback, false, Boolean.class));
    }

    public void readIsExistTheme(String themeId, ClientCallback<Boolean> callback) {
        // Defaults to false, so an empty OK result reads as "theme not present".
        this.mController.readIsExistTheme(getUserId(), themeId, new ServiceCallback<>(callback,
                false, Boolean.class));
    }

    public void readLocalThemes(ClientCallback<List<ThemeInfo>> callback) {
        this.mController.readLocalThemes(getUserId(), new ServiceCallback<>(callback,
                new TypeToken<List<ThemeInfo>>() {
                }.getType()));
    }

    public void readNoteById(String string, ClientCallback<Note> callback) {
        this.mController.readNoteById(getUserId(), string, new ServiceCallback<>(callback, null,
                Note.class));
    }

    public void readNoteByUserIdWithGroupNoExist(String userId,
            List<String> list, ClientCallback<List<Note>> callback) {

        this.mController
                .readNoteByUserIdWithGroupNoExist(userId, list, new ServiceCallback<>(callback,
                        new TypeToken<List<Note>>() {
                        }.getType()));
    }

    public void readNoteCountByGroupId(String groupId, ClientCallback<Integer> callback) {
        // Defaults to 0 when the service returns an OK status without a count.
        this.mController.readNoteCountByGroupId(getUserId(), groupId, new ServiceCallback<>(
                callback, 0, Integer.class));
    }

    public void readNotePropertyById(String noteId, ClientCallback<NoteProperty> callback) {
        this.mController.readNotePropertyById(getUserId(), noteId, new ServiceCallback<>(callback,
                null, NoteProperty.class));
    }

    public void readNoteStar(String noteId, ClientCallback<Integer> callback) {
        // Same zero default as the note count.
        this.mController.readNoteStar(getUserId(), noteId, new ServiceCallback<>(callback, 0,
                Integer.class));
    }

    public void readNotes(ClientCallback<List<Note>> callback) {
        this.mController.readNotes(getUserId(), new ServiceCallback<>(callback,
                new TypeToken<List<Note>>() {
                }.getType()));
    }

    public void readOnlineThemes(ClientCallback<List<ThemeInfo>> callback) {
        this.mController.readOnlineThemes(new ServiceCallback<>(callback,
                new TypeToken<List<ThemeInfo>>() {
                }.getType()));
    }

    public void readRemindNotes(ClientCallback<List<Note>> callback) {
        this.mController.readRemindNotes(getUserId(), new ServiceCallback<>(callback,
                new TypeToken<List<Note>>() {
                }.getType()));
    }

    public void restoreNotes(List<String> list, ClientCallback<List<String>> callback) {
        // The delivered list holds strings parsed from the service's JSON result.
        this.mController.restoreNotes(getUserId(), list, new ServiceCallback<>(callback,
                new TypeToken<List<String>>() {
                }.getType()));
    }

    public void setNoteGroup(String string, String string2, ClientCallback<Void> callback) {
        // Raw construction again; the single-object constructor is chosen here too.
        this.mController.setNoteGroup(getUserId(), string, string2, new ServiceCallback(callback,
                null, Void.class));
    }

    public void setNoteGroup(List<String> list,
            String string, ClientCallback<Void> callback) {

        this.mController.setNoteGroup(getUserId(), list, string, new ServiceCallback(callback,
                null, Void.class));
    }

    public void setRemind(String noteId, long time, int bellLocalNotification,
            ClientCallback<Void> callback) {

        // The reminder time and bellLocalNotification are forwarded unchanged; the facade does no
        // validation.
        this.mController
                .setRemind(getUserId(), noteId, time, bellLocalNotification, new ServiceCallback<>(
                        callback, null, Void.class));
    }

    public void setThemeActive(String themeId, int paid, ClientCallback<Void> callback) {
        // The paid flag is passed through as an int.
        this.mController.setThemeActive(getUserId(), themeId, paid, new ServiceCallback<>(callback,
                null, Void.class));
    }

    public void setThumbnail(String noteId, String thumbnailFilePath,
            ClientCallback<Void> callback) {

        this.mController.setThumbnail(getUserId(), noteId, thumbnailFilePath, new ServiceCallback<>(
                callback, null, Void.class));
    }

    public void shiftDeleteAllNotes(ClientCallback<Boolean> callback) {
        // Here the Boolean default is null, unlike the false used in readIsExistTheme, so an empty
        // OK result delivers null; a callback that unboxes it must check for null.
        this.mController.shiftDeleteAllNotes(getUserId(), new ServiceCallback<>(callback, null,
                Boolean.class));
    }

    public void shiftDeleteNotes(List<String> list, ClientCallback<Boolean> callback) {
        this.mController.shiftDeleteNotes(getUserId(), list, new ServiceCallback<>(callback, null,
                Boolean.class));
    }

    public void starNote(String string, int pin,
            ClientCallback<Void> callback) {
        // pin is passed through for a single note; the list overload below applies the same value
        // to every id.
        this.mController.starNote(getUserId(), string, pin, new ServiceCallback(callback, null,
                Void.class));
    }

    public void starNote(List<String> list, int pin,
            ClientCallback<Void> callback) {
        this.mController.starNote(getUserId(), list, pin, new ServiceCallback(callback, null,
                Void.class));
    }

    public void syncAttachment(String noteId, String remoteUrl, String md5,
            String filePath, ClientCallback<Void> callback) {

        // No user id is added for attachment sync; the md5 and paths are passed on as given.
        this.mController
                .syncAttachment(noteId, remoteUrl, md5, filePath, new ServiceCallback<>(
                        callback, null, Void.class));
    }

    public void syncGroups(String string, String string2, boolean z,
            ClientCallback<Void> callback) {
        // The sync calls take their identity arguments from the caller instead of using
        // getUserId().
        this.mController.syncGroups(string, string2, z, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void syncNotes(String string, String string2, boolean z,
            ClientCallback<Void> callback) {
        this.mController.syncNotes(string, string2, z, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void updateAndDeleteNote(String string, NoteInfo noteInfo,
            ClientCallback<Void> callback) {

        // Unlike the sync calls, this update adds the signed-in user's id before the note id.
        this.mController
                .updateAndDeleteNote(getUserId(), string, noteInfo, new ServiceCallback<>(callback,
                        null, Void.class));
    }

    public void updateUserNickName(UserInfo user,
            ClientCallback<Void> callback) {
        // The UserInfo is passed on whole; no separate user id is added.
        this.mController.updateUserNickName(user, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void uploadAttachment(String string, String string2, String string4,
            boolean z, ClientCallback<Void> callback) {

        // The attachment upload passes its three strings and flag on unchanged.
        this.mController.uploadAttachment(string, string2, string4, z, new ServiceCallback<>(
                callback, null, Void.class));
    }

    public void uploadUserAvatar(UserInfo user, String string,
            ClientCallback<Void> callback) {

        this.mController.uploadUserAvatar(user, string, new ServiceCallback<>(callback, null,
                Void.class));
    }

    public void verifyByAuthResult(String string, ClientCallback<String> callback) {
        // The verify methods deliver a String parsed with fromJson2 into String.class, with null
        // as the default when the result is empty.
        this.mController.verifyByAuthResult(string, new ServiceCallback<>(callback, null,
                String.class));
    }

    public void verifyFromThirdParty(String string,
            String string2, String string3, String string4, String string5, boolean z,
            ClientCallback<String> callback) {

        this.mController
                .verifyFromThirdParty(string, string2, string3, string4, string5, z, new ServiceCallback<>(
                        callback, null, String.class));
    }

    public void verifyUser(String string, String string2,
            ClientCallback<String> callback) {
        // Same String delivery as the other verify methods, with null when the result is empty.
        this.mController.verifyUser(string, string2, new ServiceCallback<>(callback, null,
                String.class));
    }

}
