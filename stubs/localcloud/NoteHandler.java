package localcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the vendor's note server (part of LocalCloudServer): the /v3/notesvr calls of the
 * app's app.note.api.NoteApi. Each user's notes and groups are kept in the user's store; every write
 * bumps the version it changes. A deleted note goes to the recycle bin (status 0), restore brings it
 * back (1), purging marks it gone (2). Note text is kept as the app sent it (encrypted).
 */
public class NoteHandler implements LocalCloudServer.Area {
    /** The server-wide note key, handed out encrypted with the app's config key. */
    public static final String NOTE_KEY = "local-note-key";
    static final String CONFIG_KEY = "YOUR_CONFIG_KEY";

    static final int STATUS_DELETED = 0;
    static final int STATUS_LIVE = 1;
    static final int STATUS_PURGED = 2;

    /** Code of a missing note or group. */
    static final int RECORD_MISSING = -1002;

    /** One note as the server keeps it. */
    public static final class Note {
        public String noteId;
        public int status = STATUS_LIVE;
        public int contentVersion;
        public int propertyVersion;
        public String title;
        public String summary;
        public String thumbnail;
        public int bodyType;
        public String body;
        public int star;
        public String groupId;
        public long remindTime;
        public int remindType;
        public long updateTime;
        /** When this entry last changed, for the version lists' lastRequestTime. */
        long changeTime;
    }

    /** One group as the server keeps it. */
    public static final class Group {
        public String groupId;
        public String groupName;
        public int order;
        public int status = STATUS_LIVE;
        public long updateTime;
    }

    /** A user's notes and groups. */
    public static final class Store {
        public final Map<String, Note> notes = new LinkedHashMap<>();
        public final Map<String, Group> groups = new LinkedHashMap<>();
    }

    private long lastTick;

    /** A server time that grows with each call, so "changed after" never misses a write. */
    private synchronized long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    /** The store of the signed-in user of the call (null when not signed in). */
    private static Store store(Call call) {
        UserSpace user = call.user();
        return user == null ? null : user.get(Store.class, Store::new);
    }

    /** A user's store, e.g. for a test to look at what was uploaded. */
    public Store storeOf(LocalCloudServer server, String userId) {
        return server.user(userId).get(Store.class, Store::new);
    }

    private interface Body {
        Reply handle(Call call, Store store) throws Exception;
    }

    /** A route that needs a session; the store is locked while it runs. */
    private static void signedIn(LocalCloudServer server, String method, String path, Body body) {
        server.route(method, path, call -> {
            Store store = store(call);
            if (store == null) {
                return Reply.notSignedIn();
            }
            synchronized (store) {
                return body.handle(call, store);
            }
        });
    }

    private static List<String> ids(Call call) {
        List<String> ids = new ArrayList<>();
        JsonElement element = call.json().get("noteIds");
        if (element != null && element.isJsonArray()) {
            for (JsonElement id : element.getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        }
        return ids;
    }

    private static JsonObject version(Note note) {
        JsonObject item = new JsonObject();
        item.addProperty("noteId", note.noteId);
        item.addProperty("status", note.status);
        item.addProperty("contentVersion", note.contentVersion);
        item.addProperty("propertyVersion", note.propertyVersion);
        return item;
    }

    /** Adds a text member; a missing value is left out, as the app's clients send it. */
    private static void put(JsonObject obj, String name, String value) {
        if (value != null) {
            obj.addProperty(name, value);
        }
    }

    private Note note(Store store, String noteId) {
        Note note = store.notes.get(noteId);
        if (note == null) {
            note = new Note();
            note.noteId = noteId;
            store.notes.put(noteId, note);
        }
        return note;
    }

    @Override
    public void install(LocalCloudServer server) {
        // The note key is the same for everyone: the skin download asks with the user id.
        server.route("POST", "/v3/notesvr/get/security-config", call -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("key", CloudCrypto.encrypt(NOTE_KEY, CONFIG_KEY));
            return Reply.json(reply);
        });
        server.route("POST", "/v3/notesvr/get/account-ips", call -> Reply.ok());

        signedIn(server, "POST", "/v3/notesvr/get/noteversion", (call, store) -> {
            long after = call.number("lastRequestTime", 0);
            JsonArray notes = new JsonArray();
            for (Note note : store.notes.values()) {
                if (note.changeTime > after) {
                    notes.add(version(note));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("notes", notes);
            reply.addProperty("serverTime", tick());
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/get/notegroup", (call, store) -> {
            long after = call.number("lastRequestTime", 0);
            JsonArray groups = new JsonArray();
            for (Group group : store.groups.values()) {
                if (group.updateTime > after) {
                    JsonObject item = new JsonObject();
                    item.addProperty("groupId", group.groupId);
                    put(item, "groupName", group.groupName);
                    item.addProperty("order", group.order);
                    item.addProperty("status", group.status);
                    item.addProperty("updateTime", group.updateTime);
                    groups.add(item);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("groups", groups);
            reply.addProperty("serverTime", tick());
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/get/noteinfo", (call, store) -> {
            JsonArray infos = new JsonArray();
            for (String id : ids(call)) {
                Note note = store.notes.get(id);
                if (note == null) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("noteId", note.noteId);
                item.addProperty("status", note.status);
                item.addProperty("version", note.propertyVersion);
                item.addProperty("star", note.star);
                put(item, "groupId", note.groupId);
                item.addProperty("remindTime", note.remindTime);
                item.addProperty("remindType", note.remindType);
                item.addProperty("modifyTime", note.updateTime);
                infos.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("noteInfos", infos);
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/get/notesummary", (call, store) -> {
            JsonArray summaries = new JsonArray();
            for (String id : ids(call)) {
                Note note = store.notes.get(id);
                if (note == null || note.title == null) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("noteId", note.noteId);
                put(item, "title", note.title);
                put(item, "summary", note.summary);
                put(item, "thumbnail", note.thumbnail);
                summaries.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("summaries", summaries);
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/get/notebody", (call, store) -> {
            JsonArray bodies = new JsonArray();
            for (String id : ids(call)) {
                Note note = store.notes.get(id);
                if (note == null || note.body == null) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("noteId", note.noteId);
                item.addProperty("bodyType", note.bodyType);
                put(item, "body", note.body);
                item.addProperty("version", note.contentVersion);
                item.addProperty("modifyTime", note.updateTime);
                bodies.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("bodies", bodies);
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/get/contentversion", (call, store) -> {
            Note note = store.notes.get(call.string("noteId"));
            if (note == null || note.contentVersion == 0) {
                return Reply.error(404, RECORD_MISSING, "noteNotExist");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("contentVersion", note.contentVersion);
            reply.addProperty("updateTime", note.updateTime);
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/set/notecontent", (call, store) -> {
            Note note = note(store, call.string("noteId"));
            note.contentVersion = (int) Math.max(note.contentVersion, call.number("localContentVersion", 0)) + 1;
            note.title = call.string("title");
            note.summary = call.string("summary");
            note.thumbnail = call.string("thumbnail");
            if (call.json().has("body")) {
                note.bodyType = (int) call.number("bodyType", 0);
                note.body = call.string("body");
            }
            note.updateTime = note.changeTime = tick();
            JsonObject reply = new JsonObject();
            reply.addProperty("contentVersion", note.contentVersion);
            reply.addProperty("updateTime", note.updateTime);
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/set/noteinfo", (call, store) -> {
            Note note = note(store, call.string("noteId"));
            note.propertyVersion = (int) Math.max(note.propertyVersion, call.number("localInfoVersion", 0)) + 1;
            note.star = (int) call.number("star", 0);
            note.remindTime = call.number("remindTime", 0);
            note.remindType = (int) call.number("remindType", 0);
            note.groupId = call.string("groupId");
            note.updateTime = note.changeTime = tick();
            JsonObject reply = new JsonObject();
            reply.addProperty("version", note.propertyVersion);
            reply.addProperty("updateTime", note.updateTime);
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/set/notegroup", (call, store) -> {
            String groupId = call.string("groupId");
            if (groupId == null || groupId.isEmpty()) {
                groupId = UUID.randomUUID().toString();
            }
            Group group = store.groups.get(groupId);
            if (group == null) {
                group = new Group();
                group.groupId = groupId;
                store.groups.put(groupId, group);
            }
            group.groupName = call.string("groupName");
            group.order = (int) call.number("order", 0);
            group.status = STATUS_LIVE;
            group.updateTime = tick();
            JsonObject reply = new JsonObject();
            reply.addProperty("groupId", groupId);
            return Reply.json(reply);
        });
        signedIn(server, "POST", "/v3/notesvr/delete", (call, store) -> {
            Note note = store.notes.get(call.string("noteId"));
            if (note == null) {
                return Reply.error(404, RECORD_MISSING, "noteNotExist");
            }
            if (note.status == STATUS_LIVE) {
                note.status = STATUS_DELETED;
                note.changeTime = tick();
            }
            return Reply.ok();
        });
        signedIn(server, "POST", "/v3/notesvr/delete/notegroup", (call, store) -> {
            Group group = store.groups.get(call.string("groupId"));
            if (group == null) {
                return Reply.error(404, RECORD_MISSING, "groupNotExist");
            }
            group.status = STATUS_DELETED;
            group.updateTime = tick();
            return Reply.ok();
        });
        // The recycle bin: GET .../invalid/startindex/{i}/rows/{n}/notes, PATCH .../notes (restore).
        signedIn(server, "*", "/v3/notesvr/user/*", (call, store) -> {
            String[] parts = call.path.split("/");
            // "", v3, notesvr, user, {userId}, ...
            if (!parts[4].equals(call.userId())) {
                return Reply.notSignedIn();
            }
            if (call.method.equals("GET") && parts.length == 11 && parts[5].equals("invalid")) {
                int start = Integer.parseInt(parts[7]);
                int rows = Integer.parseInt(parts[9]);
                List<Note> deleted = new ArrayList<>();
                for (Note note : store.notes.values()) {
                    if (note.status == STATUS_DELETED) {
                        deleted.add(note);
                    }
                }
                JsonArray notes = new JsonArray();
                for (int i = start; i < deleted.size() && i < start + rows; i++) {
                    notes.add(version(deleted.get(i)));
                }
                JsonObject reply = new JsonObject();
                reply.add("notes", notes);
                reply.addProperty("serverTime", tick());
                return Reply.json(reply);
            }
            if (call.method.equals("PATCH") && parts.length == 6 && parts[5].equals("notes")) {
                for (String id : ids(call)) {
                    Note note = store.notes.get(id);
                    if (note != null && note.status == STATUS_DELETED) {
                        note.status = STATUS_LIVE;
                        note.changeTime = tick();
                    }
                }
                return Reply.ok();
            }
            return Reply.error(404, -1, "no such path");
        });
        signedIn(server, "POST", "/v3/notesvr/cleanrecyclebin", (call, store) -> {
            List<String> ids = ids(call);
            boolean all = ids.contains("-1");
            for (Note note : store.notes.values()) {
                if (note.status == STATUS_DELETED && (all || ids.contains(note.noteId))) {
                    note.status = STATUS_PURGED;
                    note.title = note.summary = note.body = note.thumbnail = null;
                    note.changeTime = tick();
                }
            }
            return Reply.ok();
        });
    }
}
