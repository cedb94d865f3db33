/*
 * Parses one upload step's response into its ctx, host and crc32 values, and every key it reads is
 * mandatory.
 */
package cn.norvavio.yunkit.model.upload;

import cn.norvavio.yunkit.exception.YunJsonException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadInfo {
    public long crc32;
    public String ctx;
    public String host;

    public static FileUploadInfo fromJson(JSONObject reuqestJsonobject) throws YunJsonException {
        try {
            FileUploadInfo fileUploadInfo = new FileUploadInfo();
            // Any missing or mistyped key throws JSONException, which is rewrapped below as
            // YunJsonException with the whole source text, so no partly filled object is returned.
            fileUploadInfo.ctx = reuqestJsonobject.getString("ctx");
            fileUploadInfo.host = reuqestJsonobject.getString("host");
            fileUploadInfo.crc32 = reuqestJsonobject.getLong("crc32");
            // checksum and offset must be present even though they are not kept
            reuqestJsonobject.getString("checksum");
            reuqestJsonobject.getInt("offset");
            return fileUploadInfo;
        } catch (JSONException e) {
            throw new YunJsonException(reuqestJsonobject.toString(), e);
        }
    }
}
