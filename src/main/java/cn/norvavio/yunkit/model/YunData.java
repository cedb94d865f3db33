/*
 * Base for serializable model objects. It converts between org.json objects and subclasses through
 * Gson, passing JSON text in between.
 */
package cn.norvavio.yunkit.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class YunData implements Serializable {
    protected static final JSONObject emptyJson = new JSONObject();

    public static <T extends YunData> T parse(JSONObject json, Class<T> clazz) {
        // The JSONObject is rendered to text and then parsed into clazz; {"a":1} fills an @Expose
        // field named a.
        return gson().fromJson(json.toString(), clazz);
    }

    public static JSONObject toJson(YunData data) throws JSONException {
        return new JSONObject(gson().toJson(data));
    }

    private static Gson gson() {
        // Only fields marked @Expose are read or written, and a new Gson is built on each call.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public YunData() {
    }

    public YunData(JSONObject jsonObject) {
    }

    public JSONObject toJsonObject() throws JSONException {
        return toJson(this);
    }
}
