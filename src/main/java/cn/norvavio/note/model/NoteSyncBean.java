/*
 * Bundles one pending download as Gson-mapped data: the server's info and property objects, the
 * server's content and property version numbers, and retry bookkeeping. The two version fields sit
 * beside the nested objects rather than inside them, so the content version and the property
 * version can each be compared with the local values on its own.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A note waiting to be downloaded, one row of t_note_sync: the server's info and property of the
 * note and the server versions of its content and property.
 */
public class NoteSyncBean {
    /**
     * The nested objects are held by reference. The setters store exactly what they are given, so
     * later changes to a passed NoteInfo or NoteProperty show through this bean.
     */
    @Expose
    @SerializedName(value = "noteInfo")
    private NoteInfo noteInfo;
    @Expose
    @SerializedName(value = "noteProperty")
    private NoteProperty noteProperty;
    @Expose
    @SerializedName(value = "contentVersion")
    private int contentVersion;
    @Expose
    @SerializedName(value = "propertyVersion")
    private int propertyVersion;
    @Expose
    @SerializedName(value = "lastFailTime")
    private long lastFailTime;
    @Expose
    @SerializedName(value = "failCount")
    private int failCount;


    public NoteInfo getNoteInfo() {
        return noteInfo;
    }

    public void setNoteInfo(NoteInfo noteInfo) {
        this.noteInfo = noteInfo;
    }

    public NoteProperty getNoteProperty() {
        return noteProperty;
    }

    public void setNoteProperty(NoteProperty noteProperty) {
        this.noteProperty = noteProperty;
    }

    public int getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(int contentVersion) {
        this.contentVersion = contentVersion;
    }

    public int getPropertyVersion() {
        return propertyVersion;
    }

    public void setPropertyVersion(int propertyVersion) {
        this.propertyVersion = propertyVersion;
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
