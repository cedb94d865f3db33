/*
 * parse walks the reply's bodies array in order, copying each entry's noteId, bodyType, body text,
 * version and modifyTime into a NoteBody. After parsing, setContent replaces the content and
 * setValid marks a body invalid. getContent and getTempFilePath both read that same content field.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonArrayWrapper;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The bodies of the requested notes. After NoteApi.getNoteBodies each body's content holds the
 * local file it was written to.
 */
public class NoteBodyList {
    private List<NoteBody> bodies = new ArrayList<>();

    public static NoteBodyList parse(JsonObjectWrapper obj) {
        NoteBodyList list = new NoteBodyList();
        JsonArrayWrapper array = obj.optJSONArray("bodies");
        // A reply without the array yields an empty list, not null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Every array element must be an object; any other element makes the cast throw
                // ClassCastException, and no list is returned.
                JsonObjectWrapper item = (JsonObjectWrapper) array.get(i);
                NoteBody body = new NoteBody();
                body.noteId = item.optString("noteId");
                body.type = item.optInt("bodyType");
                // For type 1 this is the stored file's name until setContent replaces it.
                body.content = item.optString("body");
                body.version = item.optInt("version");
                body.modifyTime = item.optLong("modifyTime");
                list.bodies.add(body);
            }
        }
        return list;
    }

    public List<NoteBody> getItems() {
        return bodies;
    }

    /**
     * One body: type 0 is inline text, 1 the name of a stored file.
     */
    public static class NoteBody {
        private String noteId;
        private int type;
        private String content;
        private int version;
        private long modifyTime;
        /**
         * False once the body could not be decrypted.
         */
        private boolean valid = true;

        public String getNoteId() {
            return noteId;
        }

        public int getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        /**
         * Returns the valid flag, so it stays true until setValid(false) is called.
         */
        public boolean isEncrypted() {
            return valid;
        }

        public int getVersion() {
            return version;
        }

        public long getModifyTime() {
            return modifyTime;
        }

        public String getTempFilePath() {
            return content;
        }
    }
}
