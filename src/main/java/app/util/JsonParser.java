/*
 * Gathers stateless static helpers that the cloud calls share: body parsing into a
 * JsonObjectWrapper, MD5 hex through HashUtils, single-line Base64 and the header date text.
 */
package app.util;

import android.util.Base64;

import app.util2.HashUtils;

import cn.norvavio.util.json.JSONException;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the cloud calls: reading a reply body, digests and the HTTP date.
 */
public class JsonParser {

    /**
     * A blank body gives null: ApiResponse then reports the reply as one without a body.
     */
    public static JsonObjectWrapper parse(String body) throws JSONException {
        // Whitespace-only bodies count as blank, so a reply of just a newline also yields null
        // instead of a parse error.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        return new JsonObjectWrapper(body);
    }

    public static String md5Hex(byte[] data) {
        return HashUtils.md5Hex(data);
    }

    public static String encodeBytes(byte[] data) {
        // NO_WRAP keeps the Base64 output on one line, as a header value needs.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * RFC 1123 date in GMT, as the Date header carries it.
     */
    public static String formatDate(Date date) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps day and month names in English whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
