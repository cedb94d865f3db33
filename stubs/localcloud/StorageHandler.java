package localcloud;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the vendor's file storage (part of LocalCloudServer): the credential calls of the
 * app's note.storage.NoteApi (/v3/s3/...) and the S3 objects themselves, path-style
 * (/{bucket}/{key}: PUT, GET, HEAD), which the app's S3 client reaches through the s3RedirectUrl
 * setting. Note files live under each user's own key prefix; skins in their own bucket.
 */
public class StorageHandler implements LocalCloudServer.Area {
    public static final String NOTE_BUCKET = "note-files";
    public static final String SKIN_BUCKET = "note-skins";

    /** Objects by "bucket/key". */
    private final Map<String, byte[]> objects = new HashMap<>();

    public synchronized void putObject(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data);
    }

    public synchronized byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** The key prefix of a user's note files. */
    public static String prefixOf(String userId) {
        return "notes/" + userId + "/";
    }

    /** Temporary credentials as TempCredentials reads them; id, secret and prefix encrypted with the note key. */
    private static Reply credentials(String bucket, String prefix) {
        JsonObject reply = new JsonObject();
        reply.addProperty("accessKeyId", CloudCrypto.encrypt("local-access-key", NoteHandler.NOTE_KEY));
        reply.addProperty("secretAccessKey", CloudCrypto.encrypt("local-secret-key", NoteHandler.NOTE_KEY));
        reply.addProperty("keyPrefix", CloudCrypto.encrypt(prefix, NoteHandler.NOTE_KEY));
        reply.addProperty("region", "us-east-1");
        reply.addProperty("bucket", bucket);
        reply.addProperty("sessionToken", "local-session");
        reply.addProperty("duration", 3600);
        reply.addProperty("time", System.currentTimeMillis());
        return Reply.json(reply);
    }

    @Override
    public void install(LocalCloudServer server) {
        server.route("POST", "/v3/s3/requestupload", call -> {
            String userId = call.userId();
            return userId == null ? Reply.notSignedIn() : credentials(NOTE_BUCKET, prefixOf(userId));
        });
        server.route("POST", "/v3/s3/requestdownload", call -> {
            String userId = call.userId();
            return userId == null ? Reply.notSignedIn() : credentials(NOTE_BUCKET, prefixOf(userId));
        });
        // Skins are the same for everyone (the app asks with the user id, not a session).
        server.route("POST", "/v3/s3/requestskin", call -> credentials(SKIN_BUCKET, ""));
        server.route("POST", "/v3/s3/commit", call -> {
            if (call.userId() == null) {
                return Reply.notSignedIn();
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("time", System.currentTimeMillis());
            return Reply.json(reply);
        });
        // A date-style object key ("yyyy/mm/dd/name") is mapped to the name under the user's prefix.
        server.route("POST", "/v3/s3/mappingfilekey", call -> {
            String userId = call.userId();
            if (userId == null) {
                return Reply.notSignedIn();
            }
            String key = call.string("fileKey");
            JsonObject reply = new JsonObject();
            reply.addProperty("fileKey", prefixOf(userId) + key.substring(key.lastIndexOf('/') + 1));
            return Reply.json(reply);
        });
        server.route("*", "/" + NOTE_BUCKET + "/*", this::object);
        server.route("*", "/" + SKIN_BUCKET + "/*", this::object);
    }

    /**
     * Request signatures are never checked here, so any request reaches the stored objects, unlike
     * S3, which rejects a request whose signature does not verify.
     */
    private Reply object(Call call) {
        String path = URLDecoder.decode(call.path.substring(1).replace("+", "%2B"), StandardCharsets.UTF_8);
        int slash = path.indexOf('/');
        String bucket = path.substring(0, slash);
        String key = path.substring(slash + 1);
        // Any method other than PUT, DELETE included, falls through to a read and gets the object
        // back, unlike S3, where DELETE removes the object.
        if (call.method.equals("PUT")) {
            byte[] data = isChunked(call) ? unchunk(call.body) : call.body;
            putObject(bucket, key, data);
            return Reply.bytes(200, "application/xml", new byte[0])
                    .header("ETag", "\"" + CloudCrypto.md5Hex(data) + "\"");
        }
        byte[] data = getObject(bucket, key);
        if (data == null) {
            return Reply.bytes(404, "application/xml",
                    "<Error><Code>NoSuchKey</Code><Message>not found</Message></Error>".getBytes(StandardCharsets.UTF_8));
        }
        return Reply.bytes(200, "application/octet-stream", data)
                .header("ETag", "\"" + CloudCrypto.md5Hex(data) + "\"");
    }

    private static boolean isChunked(Call call) {
        String sha = call.header("x-amz-content-sha256");
        return sha != null && sha.startsWith("STREAMING-");
    }

    /** Decodes the signed chunks of an aws-chunked upload: "hexsize;chunk-signature=..\r\n" data "\r\n". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            // Only the hex size before the first ";" is read and each chunk-signature is skipped
            // unchecked, unlike S3, which verifies every chunk's signature against the one before
            // it.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }
}
