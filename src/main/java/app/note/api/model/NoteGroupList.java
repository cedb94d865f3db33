/*
 * parse reads serverTime and the reply's groups array into GroupItem entries holding id, name,
 * order, status and update time, kept in array order. getGroups returns the list itself rather
 * than a copy, so changes made through it change this object.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonArrayWrapper;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups changed on the server since the last request, and the server's time.
 */
public class NoteGroupList {
    private List<GroupItem> groups = new ArrayList<>();
    private long serverTime;

    public static NoteGroupList parse(JsonObjectWrapper obj) {
        NoteGroupList list = new NoteGroupList();
        // serverTime is read even when the groups array is missing.
        list.serverTime = obj.optLong("serverTime");
        JsonArrayWrapper array = obj.optJSONArray("groups");
        // Without a groups array the list stays empty.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Every element must be an object, or the cast throws ClassCastException and the
                // whole parse fails.
                JsonObjectWrapper item = (JsonObjectWrapper) array.get(i);
                GroupItem group = new GroupItem();
                group.groupId = item.optString("groupId");
                group.groupName = item.optString("groupName");
                group.order = item.optInt("order");
                group.status = item.optInt("status");
                group.updateTime = item.optLong("updateTime");
                list.groups.add(group);
            }
        }
        return list;
    }

    public List<GroupItem> getGroups() {
        return groups;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * One group; status 1 is live, 0 deleted.
     */
    public static class GroupItem {
        private String groupId;
        private String groupName;
        private int order;
        private int status;
        private long updateTime;

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public int getOrder() {
            return order;
        }

        public int getStatus() {
            return status;
        }

        public long getUpdateTime() {
            return updateTime;
        }
    }
}
