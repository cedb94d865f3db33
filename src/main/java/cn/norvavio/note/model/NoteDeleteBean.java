/*
 * Carries one pending server delete as plain Gson-mapped data: the note and its owner, plus the
 * time of the last failed attempt and the number of failures. Callers read and update these
 * through the setters, since the object holds no logic of its own.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A pending delete of a note on the server, one row of t_note_upload_delete.
 */
public class NoteDeleteBean {
    @Expose
    @SerializedName(value = "noteId")
    private String noteId;
    @Expose
    @SerializedName(value = "userId")
    private String userId;
    /**
     * A new bean has lastFailTime 0 and failCount 0 until the setters run, which is how a row with
     * no failure yet looks.
     */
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
