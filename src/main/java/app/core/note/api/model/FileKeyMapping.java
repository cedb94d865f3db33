/*
 * Holds the fileKey field of a reply object. fromJson is the only way to set it, and the value is
 * whatever optString gives, including its default when the key is absent.
 */
package app.core.note.api.model;

import cn.norvavio.util.json.JsonObjectWrapper;

/**
 * Reply of s3/mappingfilekey: the file key the server maps the object to.
 */
public class FileKeyMapping {
    private String fileKey;

    public static FileKeyMapping fromJson(JsonObjectWrapper json) {
        FileKeyMapping mapping = new FileKeyMapping();
        mapping.fileKey = json.optString("fileKey");
        return mapping;
    }

    public String getFileKey() {
        return fileKey;
    }
}
