/*
 * Holds one queued attachment upload: its path, its fileKey, the owning user and its retry record.
 * Gson maps each field to a JSON key of the same name. failCount and fileName are aliases that
 * write the same fields, so both names stay in step.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A note attachment waiting for upload, one row of t_attachment_upload.
 */
public class AttachmentBean {
    @Expose
    @SerializedName(value = "path")
    private String path;
    @Expose
    @SerializedName(value = "fileKey")
    private String fileKey;
    @Expose
    @SerializedName(value = "userId")
    private String userId;
    @Expose
    @SerializedName(value = "lastFailTime")
    private long lastFailTime;
    @Expose
    @SerializedName(value = "failNumber")
    private int failNumber;


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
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

    public int getFailNumber() {
        return failNumber;
    }

    public void setFailNumber(int failNumber) {
        this.failNumber = failNumber;
    }

    // Other names used by callers: failCount = failNumber, fileName = fileKey.

    public int getFailCount() {
        return failNumber;
    }

    public void setFailCount(int failNumber) {
        this.failNumber = failNumber;
    }

    /**
     * Writes fileKey; there is no getFileName, so read the value back with getFileKey.
     */
    public void setFileName(String fileKey) {
        this.fileKey = fileKey;
    }
}
