/*
 * parseVersions reads serverTime and the notes array into NoteItem entries holding id, status,
 * content version and property version. parse delegates to it, so the recycle-bin reply and the
 * change list are read the same way. The list keeps the array's order and is handed out without
 * copying.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonArrayWrapper;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes with their status and versions on the server, and the server's time.
 */
public class NoteList {
    private List<NoteItem> notes = new ArrayList<>();
    private long serverTime;

    /**
     * The deleted notes of the recycle bin.
     */
    public static NoteList parse(JsonObjectWrapper obj) {
        return parseVersions(obj);
    }

    /**
     * The notes changed since the last request.
     */
    public static NoteList parseVersions(JsonObjectWrapper obj) {
        NoteList list = new NoteList();
        // serverTime is read whether or not the notes array is present.
        list.serverTime = obj.optLong("serverTime");
        JsonArrayWrapper array = obj.optJSONArray("notes");
        // Without a notes array the result is an empty list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element makes the cast throw, so no partial list is returned.
                JsonObjectWrapper item = (JsonObjectWrapper) array.get(i);
                NoteItem note = new NoteItem();
                note.noteId = item.optString("noteId");
                note.status = item.optInt("status");
                // The two versions come from distinct keys and are kept as separate fields.
                note.contentVersion = item.optInt("contentVersion");
                note.propertyVersion = item.optInt("propertyVersion");
                list.notes.add(note);
            }
        }
        return list;
    }

    public List<NoteItem> getNotes() {
        return notes;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * One note; status 1 is live, 0 in the recycle bin, 2 purged.
     */
    public static class NoteItem {
        private String noteId;
        private int status;
        private int contentVersion;
        private int propertyVersion;

        public String getNoteId() {
            return noteId;
        }

        public int getStatus() {
            return status;
        }

        public int getContentVersion() {
            return contentVersion;
        }

        public int getPropertyVersion() {
            return propertyVersion;
        }
    }
}
