/*
 * Holds an access id and secret key and signs outgoing HTTP requests with them. addAuthHeaders
 * takes a content MD5 of the body, or of the URL when there is no body, then a SHA-1 over the
 * secret, that MD5, the content type and a date string. It writes the signature and the app and
 * device headers into the caller's map. equals and hashCode use both fields, so two pairs match
 * only when id and secret both match.
 */
package cn.norvavio.sdk.account.session;

import app.config.SdkConfig;
import app.util.FileUtil;
import app.util.JsonParser;
import app.util.UrlParts;

import cn.norvavio.util.http.PostBody;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class KeyPair implements Serializable {

    private static final long serialVersionUID = 7922441663869535953L;
    public final String accessId;
    public final String secretKey;

    public KeyPair(String accessId, String secretKey) {
        this.accessId = accessId;
        this.secretKey = secretKey;
    }

    private String computeContentMd5(PostBody body, String url) {
        byte[] content = body != null ? body.toString().getBytes() : null;
        if (content != null && content.length > 0) {
            return JsonParser.md5Hex(content);
        }

        UrlParts parts = UrlParts.parse(url);
        String urlString = parts.getBaseUrl();
        String queryString = parts.getQuery();
        if (queryString != null) {
            urlString = urlString + '?' + queryString;
        }
        try {
            return JsonParser.md5Hex(urlString.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("get md5 error: unsupported encoding.");
        }
    }

    /**
     * The four values go into the digest in this fixed order with no separators between them.
     * Reordering the update calls or changing any value, the date string included, gives a
     * different signature. The raw digest bytes are turned into text by JsonParser.encodeBytes.
     */
    private String sign(String contentType, String contentMd5, String dateString) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(secretKey.getBytes("utf-8"));
            md.update(contentMd5.getBytes("utf-8"));
            md.update(contentType.getBytes("utf-8"));
            md.update(dateString.getBytes("utf-8"));

            byte[] signature = md.digest();
            return JsonParser.encodeBytes(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("sign error: no such algorithm.");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("sign error: unsupported encoding.");
        }
    }

    /**
     * One dateString is used both for the signature and for the Date header, so the two always
     * agree. Content-Type is always JSON, whatever the body is. Entries already in the map under
     * the same names are overwritten.
     */
    public void addAuthHeaders(String url, Map<String, String> headers, PostBody body) {
        String contentType = "application/json; charset=utf-8";
        String contentMd5 = computeContentMd5(body, url);
        String dateString = JsonParser.formatDate(new Date());
        String signature = sign(contentType, contentMd5, dateString);
        // Locale.US keeps the digit formatting fixed. With accessId "abc" the header reads
        // WPS-2:abc: followed by the signature.
        String authorization = String.format(Locale.US, "WPS-%d:%s:%s", 2, accessId, signature);
        headers.put("Content-Type", contentType);
        headers.put("Content-MD5", contentMd5);
        headers.put("Date", dateString);
        headers.put("Authorization", authorization);
        headers.put("X-App-Name", "WPS note");
        String appVersion = SdkConfig.getAppVersion();
        // Each optional SdkConfig value is added only when FileUtil.isNullOrEmpty rejects it;
        // otherwise that header is left out entirely.
        if (!FileUtil.isNullOrEmpty(appVersion)) {
            headers.put("X-App-Version", appVersion);
        }
        String appChannel = SdkConfig.getAppChannel();
        if (!FileUtil.isNullOrEmpty(appChannel)) {
            headers.put("X-App-Channel", appChannel);
        }
        String deviceId = SdkConfig.getDeviceId();
        if (!FileUtil.isNullOrEmpty(deviceId)) {
            headers.put("Device-Id", deviceId);
        }
        String deviceName = SdkConfig.getDeviceName();
        if (!FileUtil.isNullOrEmpty(deviceName)) {
            headers.put("Device-Name", deviceName);
        }
        String deviceType = SdkConfig.getDeviceType();
        if (!FileUtil.isNullOrEmpty(deviceType)) {
            headers.put("Device-Type", deviceType);
        }

        String acceptLanguage = SdkConfig.getAcceptLanguage();
        if (!FileUtil.isNullOrEmpty(acceptLanguage)) {
            headers.put("Accept-Language", acceptLanguage);
        }

        String xPlatform = SdkConfig.getXPlatform();
        if (!FileUtil.isNullOrEmpty(xPlatform)) {
            headers.put("X-Platform", xPlatform);
        }
        String xPlatformLanguage = SdkConfig.getXPlatformLanguage();
        if (!FileUtil.isNullOrEmpty(xPlatformLanguage)) {
            headers.put("X-Platform-Language", xPlatformLanguage);
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so an instance of a subclass is never equal to a
        // KeyPair.
        if (KeyPair.class != obj.getClass()) {
            return false;
        }
        KeyPair other = (KeyPair) obj;
        if (accessId == null) {
            if (other.accessId != null) {
                return false;
            }
        } else if (!accessId.equals(other.accessId)) {
            return false;
        }
        if (secretKey == null) {
            if (other.secretKey != null) {
                return false;
            }
        } else if (!secretKey.equals(other.secretKey)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier mix with 0 for a null field; when both fields are null the
        // result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessId == null) ? 0 : accessId.hashCode());
        result = prime * result + ((secretKey == null) ? 0 : secretKey.hashCode());
        return result;
    }
}
