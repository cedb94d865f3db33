/*
 * parse copies the groupId string out of a reply object into a new result, which exposes it
 * read-only.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonObjectWrapper;

/**
 * Reply of set/notegroup: the group's id on the server.
 */
public class GroupApiResult {
    private String groupId;

    public static GroupApiResult parse(JsonObjectWrapper obj) {
        GroupApiResult result = new GroupApiResult();
        result.groupId = obj.optString("groupId");
        return result;
    }

    public String getGroupId() {
        return groupId;
    }
}
