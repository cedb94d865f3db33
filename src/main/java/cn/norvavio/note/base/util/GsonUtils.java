/*
 * Holds two Gson instances, created once at class load and shared. GSON handles every field and
 * backs toJson2, fromJson2 and fromJsonList; EXPOSE_GSON skips any field without @Expose.
 */
package cn.norvavio.note.base.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Shared Gson instances and the JSON conversions the app uses.
 */
public final class GsonUtils {
    private static final Gson GSON = new Gson();
    private static final Gson EXPOSE_GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private GsonUtils() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Gson that writes and reads only the fields marked with @Expose.
     */
    public static Gson getExposeGson() {
        return EXPOSE_GSON;
    }

    public static String toJson2(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson2(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> List<T> fromJsonList(String json, TypeToken<List<T>> typeToken) {
        // The TypeToken keeps the element type, which a Class argument would lose to erasure: new
        // TypeToken<List<String>>(){} yields a list of String.
        return GSON.fromJson(json, typeToken.getType());
    }
}
