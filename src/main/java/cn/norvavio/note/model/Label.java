/*
 * Holds one queued upload of a note restored from the recycle bin: its ids, two dirty flags and
 * its retry record, each mapped by Gson to a JSON key of the same name. Only the implicit
 * no-argument constructor exists, so every field is filled through setters.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A pending upload of a note that was restored from the recycle bin, one row of
 * t_note_upload_update_delete; contentDirty/propertyDirty say which parts still have to go up.
 */
public class Label {
    @Expose
    @SerializedName(value = "noteId")
    private String noteId;
    @Expose
    @SerializedName(value = "userId")
    private String userId;
    @Expose
    @SerializedName(value = "contentDirty")
    private int contentDirty;
    @Expose
    @SerializedName(value = "propertyDirty")
    private int propertyDirty;
    @Expose
    @SerializedName(value = "lastFailTime")
    private long lastFailTime;
    @Expose
    @SerializedName(value = "failCount")
    private int failCount;


    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getContentDirty() {
        return contentDirty;
    }

    public void setContentDirty(int contentDirty) {
        this.contentDirty = contentDirty;
    }

    public int getPropertyDirty() {
        return propertyDirty;
    }

    public void setPropertyDirty(int propertyDirty) {
        this.propertyDirty = propertyDirty;
    }

    public long getLastFailTime() {
        return lastFailTime;
    }

    public void setLastFailTime(long lastFailTime) {
        this.lastFailTime = lastFailTime;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
