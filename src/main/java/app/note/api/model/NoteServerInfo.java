/*
 * parse copies the reply's key string into a new object. setKey lets a caller replace it after
 * parsing, and SdkConfig caches getKey's value per session token.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonObjectWrapper;

/**
 * The note server's security config: the note key (AES, encrypted with the config key).
 */
public class NoteServerInfo {
    private String key;

    public static NoteServerInfo parse(JsonObjectWrapper obj) {
        NoteServerInfo info = new NoteServerInfo();
        info.key = obj.optString("key");
        return info;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
