/*
 * Models a note group both as stored locally and as listed by the server, with every field exposed
 * to Gson. fillFromServer copies a server item into this object, turns the server's live or
 * deleted status into the local invalid flag, and stamps the owner and upload status that the
 * caller passes in. Alias getters read the same fields under the names callers use.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.note.api.model.NoteGroupList;

/**
 * A note group, one row of t_group per (id, user id). uploadStatus counts the changes not yet
 * uploaded (0 = uploaded).
 */
public class NoteGroup {
    @Expose
    @SerializedName(value = "id")
    private String id;
    @Expose
    @SerializedName(value = "name")
    private String name;
    @Expose
    @SerializedName(value = "order")
    private int order;
    /**
     * 0 for a live group and 1 for a deleted one after fillFromServer.
     */
    @Expose
    @SerializedName(value = "invalid")
    private int invalid;
    @Expose
    @SerializedName(value = "updateTime")
    private long updateTime;
    @Expose
    @SerializedName(value = "userId")
    private String userId;
    @Expose
    @SerializedName(value = "uploadStatus")
    private int uploadStatus;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getInvalid() {
        return invalid;
    }

    public void setInvalid(int invalid) {
        this.invalid = invalid;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    // Other names used by callers: groupId = id, state/status/type = invalid, dirty = uploadStatus,
    // date = updateTime.

    public String getGroupId() {
        return id;
    }

    public void setGroupId(String id) {
        this.id = id;
    }

    /**
     * getState, getStatus and getType all return invalid unchanged. They give the local 0/1 flag,
     * not the server's status, where 1 means live, so a caller comparing with 1 gets the opposite
     * meaning.
     */
    public int getState() {
        return invalid;
    }

    public int getStatus() {
        return invalid;
    }

    public int getType() {
        return invalid;
    }

    public int getDirty() {
        return uploadStatus;
    }

    public void setDirty(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public long getDate() {
        return updateTime;
    }

    /**
     * Takes the group as the server lists it (status 1 = live, anything else = deleted) for the
     * given user, with the given upload status.
     */
    public void fillFromServer(NoteGroupList.GroupItem item, int uploadStatus, String userId) {
        this.id = item.getGroupId();
        this.name = item.getGroupName();
        this.order = item.getOrder();
        this.updateTime = item.getUpdateTime();
        // Inverts the sense: server status 1 gives invalid 0, while status 0, 2 or any other value
        // gives invalid 1.
        this.invalid = item.getStatus() == 1 ? 0 : 1;
        // userId and uploadStatus come from the arguments, not the item, and overwrite whatever
        // this object held; for example, passing 0 marks the group as already uploaded.
        this.userId = userId;
        this.uploadStatus = uploadStatus;
    }
}
