/*
 * Carries the parameters of an edited note (id, folder path, reminder time and type, group names,
 * thumbnail file) between an init call, a Bundle round trip and updates taken from the edit view.
 * toBundle writes every field except timestamp under the static keys plus a fixed type entry.
 * fromBundle reads them back, so timestamp is set only through init.
 */
package cn.norvavio.note.edit;

import android.os.Bundle;

import cn.norvavio.note.edit.util.FileUtils;

import java.io.File;

public class NoteParams {

    public static String newRemindKey = "NoteNewRemind";

    public static String newGroupKey = "NoteNewGroup";

    private static String noteIdKey = "NoteId";

    private static String notePathKey = "NotePath";

    private static String remindTimeKey = "NoteRemindTime";

    private static String remindCycleKey = "NoteRemindCycle";

    private static String thumbFileKey = "NoteThumbFileKey";

    public static String requestGroupNameKey = "key_request_group_name";

    public static String cameraOutputUriKey = "STATE_CAREMA_OUTPUT_URI";

    public static String originIntentKey = "STATE_ORIGIN_INTENT";

    private String noteId;

    private String notePath;

    private int remindType;

    private long remindTime;

    private long timestamp;

    private String groupName;

    private String requestGroupName;

    private String thumbFile;

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        // A fixed type value of 3 is written into every bundle; fromBundle does not read it back.
        bundle.putInt("type", 3);

        bundle.putString(noteIdKey, noteId);

        bundle.putString(notePathKey, notePath);

        bundle.putLong(remindTimeKey, remindTime);

        // The reminder type is stored under remindCycleKey, and fromBundle reads it from the same
        // key.
        bundle.putInt(remindCycleKey, remindType);

        bundle.putString(newGroupKey, groupName);

        bundle.putString(thumbFileKey, thumbFile);

        bundle.putString(requestGroupNameKey, requestGroupName);

        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        noteId = bundle.getString(noteIdKey);

        notePath = bundle.getString(notePathKey);

        // The reminder, group and thumbnail values are read only when the folder for the restored
        // path exists; otherwise those fields keep the values this object already held, while
        // noteId and notePath are always overwritten.
        if(new File(FileUtils.getNoteDir(notePath)).exists()) {

            remindTime = bundle.getLong(remindTimeKey);

            remindType = bundle.getInt(remindCycleKey);

            groupName = bundle.getString(newGroupKey);

            thumbFile = bundle.getString(thumbFileKey);

            requestGroupName = bundle.getString(requestGroupNameKey);
        }
    }

    public void updateFromNote(NoteEditView note) {
        this.remindTime = note.getRemindTime();

        this.remindType = note.getRemindType();

        // The folder path is copied only when one is already set and differs, so a null notePath
        // stays null.
        if(notePath != null && !notePath.equals(note.getFolderPath()))
            this.notePath = note.getFolderPath();
    }

    /**
     * Note that requestGroupName comes before thumbFile in the argument order.
     */
    public void init(String noteId, String notePath, long remindTime, int remindType, long timestamp, String groupName, String requestGroupName, String thumbFile) {
        this.noteId = noteId;

        this.notePath = notePath;

        this.remindTime = remindTime;

        this.remindType = remindType;

        this.timestamp = timestamp;

        this.groupName = groupName;

        this.thumbFile = thumbFile;

        this.requestGroupName = requestGroupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getRequestGroupName() {
        return requestGroupName;
    }

    public String getNoteId() {
        return noteId;
    }

    public String getNotePath() {
        return notePath;
    }

    public int getRemindType() {
        return remindType;
    }

    public long getRemindTime() {
        return remindTime;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
