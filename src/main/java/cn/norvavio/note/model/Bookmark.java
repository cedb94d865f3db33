/*
 * Holds one queued upload for a note: the note and user ids, the update index and the retry
 * record. Gson maps each field to a JSON key of the same name.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A pending upload of a note's content (t_note_upload_core) or property (t_note_upload_property).
 * version is the update index: -1 when queued, raised by one for each later edit.
 */
public class Bookmark {
    @Expose
    @SerializedName(value = "noteId")
    private String noteId;
    @Expose
    @SerializedName(value = "userId")
    private String userId;
    @Expose
    @SerializedName(value = "version")
    private int version;
    @Expose
    @SerializedName(value = "lastFailTime")
    private long lastFailTime;
    @Expose
    @SerializedName(value = "failCount")
    private int failCount;

    /**
     * Leaves every field at its default: null ids, and 0 for version and the counts, not the
     * queued -1.
     */
    public Bookmark() {
    }

    /**
     * Sets all five fields in one call, in field order.
     */
    public Bookmark(String noteId, String userId, int version, long lastFailTime, int failCount) {
        this.noteId = noteId;
        this.userId = userId;
        this.version = version;
        this.lastFailTime = lastFailTime;
        this.failCount = failCount;
    }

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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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
