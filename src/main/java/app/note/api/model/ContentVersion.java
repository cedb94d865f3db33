/*
 * Reads contentVersion and updateTime from a reply object. getVersion and getContentVersion both
 * return the same field.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonObjectWrapper;

/**
 * A note's content version on the server and the time it was set.
 */
public class ContentVersion {
    private int contentVersion;
    private long updateTime;

    /**
     * parse is the only way to fill the fields; absent keys leave the optInt and optLong defaults.
     */
    public static ContentVersion parse(JsonObjectWrapper obj) {
        ContentVersion version = new ContentVersion();
        version.contentVersion = obj.optInt("contentVersion");
        version.updateTime = obj.optLong("updateTime");
        return version;
    }

    public int getVersion() {
        return contentVersion;
    }

    public int getContentVersion() {
        return contentVersion;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
