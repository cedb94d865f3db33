/*
 * Holds a note's content-side fields, which Gson serializes through @Expose, plus one transient
 * param that travels with the object only in memory. Many alias accessors read or write the same
 * few fields. For example, setBody, setContent and setSummary all replace one value, and getTime,
 * getModifiedTime and getUpdateTime all return one value.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Content part of a note, one row of t_note_core per (id, user id). version is the
 * content version the server knows (0 = never uploaded).
 */
public class NoteInfo {
    @Expose
    @SerializedName(value = "id")
    private String id;
    @Expose
    @SerializedName(value = "userId")
    private String userId;
    @Expose
    @SerializedName(value = "title")
    private String title;
    @Expose
    @SerializedName(value = "summary")
    private String summary;
    @Expose
    @SerializedName(value = "thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName(value = "version")
    private int version;
    @Expose
    @SerializedName(value = "updateTime")
    private long updateTime;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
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

    /**
     * Passed along with the note to the editor; not stored.
     */
    private transient String param;

    /**
     * param is transient, so Gson skips it and it is null after a serialize and deserialize round
     * trip; it must be set again on the new object.
     */
    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    // Other names used by callers: key/noteId = id, content/body = summary,
    // thumbKey/fileName/propVersion = thumbnail, time/modifiedTime/orderTime = updateTime.

    public String getNoteId() {
        return id;
    }

    /**
     * setKey writes the id itself and getNoteId reads it, so both act on the value that
     * Note.equals and Note.hashCode use.
     */
    public void setKey(String id) {
        this.id = id;
    }

    public String getContent() {
        return summary;
    }

    public void setContent(String summary) {
        this.summary = summary;
    }

    public void setBody(String summary) {
        this.summary = summary;
    }

    public String getThumbKey() {
        return thumbnail;
    }

    public void setThumbKey(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * getFileName and getPropVersion return the thumbnail string unchanged, not a parsed file name
     * or a number.
     */
    public String getFileName() {
        return thumbnail;
    }

    public String getPropVersion() {
        return thumbnail;
    }

    public long getTime() {
        return updateTime;
    }

    public long getModifiedTime() {
        return updateTime;
    }

    /**
     * setOrderTime overwrites updateTime, the same value that getTime and getModifiedTime return.
     */
    public void setOrderTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
