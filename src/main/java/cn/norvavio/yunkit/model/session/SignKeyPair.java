/*
 * Signs an outgoing account request by adding four headers: Content-Type, Content-MD5, Date and
 * Authorization. The Content-MD5 value, the date and the content type are hashed together with the
 * secret key to form the signature. The optional app-version header is added after them. The body
 * is read in full to compute the hash.
 */
package cn.norvavio.yunkit.model.session;

import app.config.SdkConfig;
import app.util.JsonParser;

import net.jalvovia.HttpRequest;
import net.jalvovia.RequestBody2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

/**
 * Signs an account request with the app's key pair, as sdk.account.session.KeyPair does for the
 * okhttp requests: Content-MD5 of the body (or of the query when there is none), the date and a
 * SHA-1 signature.
 */
public class SignKeyPair {
    public final String accessId;
    /**
     * Used only inside the hash, never sent in a header.
     */
    public final String secretKey;

    public SignKeyPair(String accessId, String secretKey) {
        this.accessId = accessId;
        this.secretKey = secretKey;
    }

    public void sign(HttpRequest httpRequest, RequestBody2 requestBody, String query) {
        String contentType = requestBody.getContentType();
        byte[] content = readBody(requestBody);
        String contentMd5;
        try {
            // The body's hash wins whenever the body has bytes. Example: a GET with an empty body
            // and query "a=1" hashes "a=1"; a POST with a body hashes the body even if a query is
            // given; an empty body with a null query hashes the empty array.
            contentMd5 = JsonParser.md5Hex(content.length > 0 || query == null ? content : query.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("get md5 error: unsupported encoding.");
        }
        // Formatted once so the Date header and the signed date are the same text; taking the time
        // twice could make them differ.
        String dateString = JsonParser.formatDate(new Date());
        String signature;
        try {
            // The digest runs over secret key, content MD5, content type and date in that order
            // with nothing between them, so changing the order or any part changes the signature.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(secretKey.getBytes("utf-8"));
            md.update(contentMd5.getBytes("utf-8"));
            md.update(contentType.getBytes("utf-8"));
            md.update(dateString.getBytes("utf-8"));
            signature = JsonParser.encodeBytes(md.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException("sign error: " + e.getMessage());
        }
        httpRequest.addHeader("Content-Type", contentType);
        httpRequest.addHeader("Content-MD5", contentMd5);
        httpRequest.addHeader("Date", dateString);
        // The header joins the fixed scheme number 2, the access id and the signature with colons.
        httpRequest.addHeader("Authorization", String.format(Locale.US, "WPS-%d:%s:%s", 2, accessId, signature));
        String appVersion = SdkConfig.getAppVersion();
        // Sent only when a non-empty version is configured; a null or empty one adds no header.
        if (appVersion != null && !appVersion.isEmpty()) {
            httpRequest.addHeader("X-App-Version", appVersion);
        }
    }

    /**
     * Reads the whole stream into memory; a null stream gives an empty array, and an IOException
     * becomes unchecked so sign keeps a plain signature.
     */
    private static byte[] readBody(RequestBody2 requestBody) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the stream even when reading fails.
        try (InputStream in = requestBody.openStream()) {
            if (in != null) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
