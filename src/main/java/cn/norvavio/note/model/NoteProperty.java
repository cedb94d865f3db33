/*
 * Holds a note's property-side fields as Gson-serialized data, keyed by note id and user id: star,
 * reminder, group, version, update time and the recycle-bin flag. Alias accessors give callers
 * other names for the same fields. So setRemindStatus and setRemindRepeat change one value, and
 * getCreateTime returns remindTime rather than any creation time.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Properties of a note, one row of t_note_property per (note id, user id). remindRepeat is
 * column remind_cycle; deleted is column invalid (1 = in the recycle bin).
 */
public class NoteProperty {
    @Expose
    @SerializedName(value = "noteId")
    private String noteId;
    @Expose
    @SerializedName(value = "userId")
    private String userId;
    @Expose
    @SerializedName(value = "star")
    private int star;
    @Expose
    @SerializedName(value = "remindTime")
    private long remindTime;
    @Expose
    @SerializedName(value = "remindRepeat")
    private int remindRepeat;
    @Expose
    @SerializedName(value = "groupId")
    private String groupId;
    /**
     * Kept apart from the version in NoteInfo, so the content and property parts of one note carry
     * their own version numbers.
     */
    @Expose
    @SerializedName(value = "version")
    private int version;
    @Expose
    @SerializedName(value = "updateTime")
    private long updateTime;
    @Expose
    @SerializedName(value = "deleted")
    private int deleted;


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

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public long getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(long remindTime) {
        this.remindTime = remindTime;
    }

    public int getRemindRepeat() {
        return remindRepeat;
    }

    public void setRemindRepeat(int remindRepeat) {
        this.remindRepeat = remindRepeat;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    // Other names used by callers: remindType/remindStatus/remindState = remindRepeat (1 = pending,
    // 2 = done), priority = star, group = groupId, orderTime = updateTime, code = deleted; createTime is
    // the remind time (the remind lists sort on it and then read it as ascending remind dates).

    public int getRemindType() {
        return remindRepeat;
    }

    public int getRemindStatus() {
        return remindRepeat;
    }

    /**
     * Writes remindRepeat, so it also changes what getRemindType, getRemindState and
     * getRemindRepeat return.
     */
    public void setRemindStatus(int remindRepeat) {
        this.remindRepeat = remindRepeat;
    }

    public int getRemindState() {
        return remindRepeat;
    }

    public int getPriority() {
        return star;
    }

    public String getGroup() {
        return groupId;
    }

    /**
     * Returns remindTime, so sorting on it orders notes by remind time. Notes whose remind time
     * was never set keep the default 0 and come before any positive time in ascending order.
     */
    public long getCreateTime() {
        return remindTime;
    }

    /**
     * Sets updateTime. There is no getOrderTime, so callers read the value back through
     * getUpdateTime.
     */
    public void setOrderTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Returns deleted unchanged. A new object also starts at 0 here, the same value as a note
     * outside the recycle bin.
     */
    public int getCode() {
        return deleted;
    }
}
