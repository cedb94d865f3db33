package localcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the vendor's skin (theme) server (part of LocalCloudServer): the list call of the
 * app's app.skin.api.SkinApi. Themes are added by a test or the start command with
 * {@link #addTheme}, which also puts the theme's file into the skin bucket of the StorageHandler.
 */
public class SkinHandler implements LocalCloudServer.Area {
    private final List<JsonObject> themes = new ArrayList<>();
    private final List<String> previews = new ArrayList<>();
    private LocalCloudServer server;

    /**
     * Lists a theme. {@code metadata} holds the lower-case keys the app reads (id, name, ...,
     * url, md5, previews "a;b;c", fillingcolor1..15, txtcolor1..5); its "url" is the object key
     * under which {@code file} is stored.
     */
    public synchronized void addTheme(JsonObject metadata, byte[] file) {
        themes.add(metadata);
        server.area(StorageHandler.class).putObject(StorageHandler.SKIN_BUCKET, metadata.get("url").getAsString(), file);
    }

    /** Lists a preview of the default theme. */
    public synchronized void addDefaultPreview(String resourceUrl) {
        previews.add(resourceUrl);
    }

    @Override
    public void install(LocalCloudServer server) {
        this.server = server;
        server.route("POST", "/v3/skin/resources/list", call -> {
            JsonArray infos = new JsonArray();
            synchronized (this) {
                if ("thumbnail".equals(call.string("prefix"))) {
                    for (JsonObject theme : themes) {
                        JsonObject info = new JsonObject();
                        info.addProperty("resourceUrl", theme.has("thumbnail") ? theme.get("thumbnail").getAsString() : "");
                        info.add("userMetadata", theme);
                        infos.add(info);
                    }
                } else {
                    for (String preview : previews) {
                        JsonObject info = new JsonObject();
                        info.addProperty("resourceUrl", preview);
                        infos.add(info);
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("resourceInfos", infos);
            return Reply.json(reply);
        });
    }
}
