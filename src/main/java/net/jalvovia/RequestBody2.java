/*
 * Holds one request body source (a JsonBuilder, file, byte array or text) with its content type,
 * and turns it into a stream or an HttpClient entity for HttpRequest. Each constructor sets at
 * most one source; with none, the entity is the bytes {}. The content type defaults to JSON with
 * UTF-8 for the no-argument and JsonBuilder constructors.
 */
package net.jalvovia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

import app.account.LongPairMatcher;

public final class RequestBody2 {

    private File file;
    private String contentType = "application/json; charset=utf-8";
    private JsonBuilder jsonBody;
    private String text;
    private byte[] bytes;

    /**
     * Passed on to UploadEntity, and used only for file bodies.
     */
    private LongPairMatcher listener;

    public RequestBody2() {
    }

    public RequestBody2(JsonBuilder jSONObject) {
        this.jsonBody = jSONObject;
    }

    public RequestBody2(String contentType, File file, LongPairMatcher listener) {
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    public RequestBody2(String contentType, String body) {
        this.contentType = contentType;
        this.text = body;
    }

    public RequestBody2(String contentType, byte[] body) {
        this.contentType = contentType;
        this.bytes = body;
    }

    /**
     * Returns null when no source is set or the file cannot be opened; the caller owns the
     * returned stream and must close it. Text and JSON are encoded as UTF-8.
     */
    public InputStream openStream() {
        InputStream instream = null;
        try {
            if (file != null) {
                instream = new FileInputStream(file);

            } else if (jsonBody != null) {
                instream = new ByteArrayInputStream(jsonBody.toJson().getBytes("utf-8"));

            } else if (bytes != null) {
                instream = new ByteArrayInputStream(bytes);

            } else if (text != null) {
                instream = new ByteArrayInputStream(text.getBytes("utf-8"));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return instream;
    }

    /**
     * HttpRequest copies this into its Content-Type header; the entities built in toHttpEntity do
     * not use it.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Text and JSON become UTF-8 string entities, bytes are wrapped as given, and a file becomes
     * an UploadEntity reporting to listener. Null is returned only if UTF-8 encoding fails.
     */
    HttpEntity toHttpEntity() {
        HttpEntity entity = null;
        try {
            if (jsonBody != null) {
                entity = new StringEntity(jsonBody.toJson(), "utf-8");

            } else if (file != null) {
                entity = new UploadEntity(file, "utf-8", listener);

            } else if (bytes != null) {
                entity = new ByteArrayEntity(bytes);

            } else if (text != null) {
                entity = new StringEntity(text, "utf-8");

            } else {
                // 给一个默认的实体
                entity = new ByteArrayEntity("{}".getBytes("utf-8"));
            }

        } catch (UnsupportedEncodingException e) {
            entity = null;
        }

        return entity;
    }

}
