/*
 * parse reads the reply's noteInfos array and builds one InfoItem per element, in array order.
 * Each item copies id, status, version, star, group, reminder time and type, and modify time. A
 * reply without the array gives an empty list, and getNoteInfos hands out the list itself rather
 * than a copy.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonArrayWrapper;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of the requested notes on the server.
 */
public class NoteInfoList {
    private List<InfoItem> noteInfos = new ArrayList<>();

    public static NoteInfoList parse(JsonObjectWrapper obj) {
        NoteInfoList list = new NoteInfoList();
        JsonArrayWrapper array = obj.optJSONArray("noteInfos");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element makes this cast throw ClassCastException, so no partial
                // list is returned.
                JsonObjectWrapper item = (JsonObjectWrapper) array.get(i);
                InfoItem info = new InfoItem();
                info.noteId = item.optString("noteId");
                info.status = item.optInt("status");
                info.version = item.optInt("version");
                // star is kept as the raw integer from the reply.
                info.star = item.optInt("star");
                info.groupId = item.optString("groupId");
                info.remindTime = item.optLong("remindTime");
                // Stored from the remindType key and read back through getRemindFlag.
                info.remindType = item.optInt("remindType");
                info.modifyTime = item.optLong("modifyTime");
                list.noteInfos.add(info);
            }
        }
        return list;
    }

    public List<InfoItem> getNoteInfos() {
        return noteInfos;
    }

    /**
     * One note's properties; status 2 means it can no longer be restored.
     */
    public static class InfoItem {
        private String noteId;
        private int status;
        private int version;
        private int star;
        private String groupId;
        private long remindTime;
        private int remindType;
        private long modifyTime;

        public String getNoteId() {
            return noteId;
        }

        public int getStatus() {
            return status;
        }

        public int getVersion() {
            return version;
        }

        public int getStar() {
            return star;
        }

        public String getGroupId() {
            return groupId;
        }

        public long getRemindTime() {
            return remindTime;
        }

        /**
         * Returns the value parsed from remindType.
         */
        public int getRemindFlag() {
            return remindType;
        }

        public long getModifyTime() {
            return modifyTime;
        }
    }
}
