/*
 * parse reads version and updateTime from a reply object into a new NoteInfo that exposes them
 * read-only. Keys missing from the reply leave the wrapper's default values.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonObjectWrapper;

/**
 * Reply of set/noteinfo: the note's new property version and the time it was set.
 */
public class NoteInfo {
    private int version;
    private long updateTime;

    public static NoteInfo parse(JsonObjectWrapper obj) {
        NoteInfo info = new NoteInfo();
        info.version = obj.optInt("version");
        info.updateTime = obj.optLong("updateTime");
        return info;
    }

    public int getVersion() {
        return version;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
