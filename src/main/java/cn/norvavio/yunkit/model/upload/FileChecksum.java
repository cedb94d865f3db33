/*
 * Extracts a file's SHA-1 string from an upload response. It takes the value from "sha1" when that
 * is non-empty and otherwise from "key", and only that string is kept.
 */
package cn.norvavio.yunkit.model.upload;

import app.util2.FormatUtils;

import cn.norvavio.yunkit.exception.YunJsonException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileChecksum {
    public final String sha1;

    public FileChecksum(String hash, String sha1) {
        this.sha1 = sha1;
    }

    public static FileChecksum fromJson(JSONObject source) throws YunJsonException {
        try {
            if(!FormatUtils.isEmpty(source.optString("sha1"))) {
                return new FileChecksum(source.optString("hash"), source.getString("sha1"));
            } else {
                // When sha1 is empty, "key" must exist, and its absence raises YunJsonException
                // carrying the source text.
                return new FileChecksum("", source.getString("key"));
            }
        } catch (JSONException e) {
            throw new YunJsonException(source.toString(), e);
        }
    }
}
