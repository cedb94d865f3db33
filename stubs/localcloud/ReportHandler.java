package localcloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the vendor's report servers (part of LocalCloudServer): the statistics SDK's
 * dynamic config and event collector, the crash upload and the feedback upload. What arrives is
 * decoded (gzip, Base64, AES with the SDK's key; zip of the multipart field "userfile") and kept,
 * so a test can read it back.
 */
public class ReportHandler implements LocalCloudServer.Area {
    /** The app key the app's Statistics gives the SDK; the collector path is /{appKey}-{count}. */
    public static final String STAT_APP_KEY = "YOUR_STAT_APP_KEY";
    /** The SDK's event key (com.velberia.support.stat.config.Constants.AES_KEY). */
    private static final byte[] AES_KEY = "stat-dynamic-key".getBytes(StandardCharsets.UTF_8);

    private final List<JsonObject> statBatches = new ArrayList<>();
    private final List<Map<String, byte[]>> crashZips = new ArrayList<>();
    private final List<Map<String, byte[]>> feedbackZips = new ArrayList<>();

    /** The decoded event batches received, oldest first. */
    public synchronized List<JsonObject> statBatches() {
        return new ArrayList<>(statBatches);
    }

    /** The crash zips received, each as entry name to content. */
    public synchronized List<Map<String, byte[]>> crashZips() {
        return new ArrayList<>(crashZips);
    }

    /** The feedback zips received, each as entry name to content. */
    public synchronized List<Map<String, byte[]>> feedbackZips() {
        return new ArrayList<>(feedbackZips);
    }

    @Override
    public void install(LocalCloudServer server) {
        server.route("POST", "/api/dynamicParam/v1/app/*", call -> {
            JsonObject sendUrls = new JsonObject();
            sendUrls.addProperty("version", 1);
            sendUrls.addProperty("urls", "(" + server.getBaseUrl() + ")");
            sendUrls.addProperty("debugUrls", "(" + server.getBaseUrl() + ")");
            JsonObject reply = new JsonObject();
            reply.add("sendUrls", sendUrls);
            return Reply.json(reply);
        });
        LocalCloudServer.Route events = call -> {
            byte[] body = call.body;
            if ("gzip".equals(call.header("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            byte[] sealed = Base64.getUrlDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            String json = new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
            synchronized (this) {
                statBatches.add(JsonParser.parseString(json).getAsJsonObject());
            }
            return Reply.ok();
        };
        server.route("POST", "/" + STAT_APP_KEY + "-*", events);
        server.route("POST", "/", events);
        server.route("POST", "/UserCrash/Upload", call -> {
            Map<String, byte[]> zip = unzip(userfile(call));
            synchronized (this) {
                crashZips.add(zip);
            }
            return Reply.bytes(200, "text/plain", "0".getBytes(StandardCharsets.UTF_8));
        });
        server.route("POST", "/UserFeedback/Upload", call -> {
            Map<String, byte[]> zip = unzip(userfile(call));
            synchronized (this) {
                feedbackZips.add(zip);
            }
            return Reply.bytes(200, "text/plain", "0".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The content of the multipart part named "userfile". */
    private static byte[] userfile(Call call) {
        String type = call.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"userfile\"")) {
                continue;
            }
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        throw new IllegalArgumentException("no userfile part");
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws java.io.IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }
}
