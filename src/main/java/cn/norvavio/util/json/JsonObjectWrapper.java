/*
 * Puts an org.json object behind getters that turn the checked org.json error into the project's
 * unchecked JSONException. Objects and arrays that come out of it are wrapped too, so callers
 * never hold raw org.json types. A wrapper does not copy what it wraps: a nested wrapper shares
 * the same object as its parent, so removing a member through it also changes the parent's tree.
 */
package cn.norvavio.util.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object over org.json whose getters throw the unchecked JSONException; nested objects
 * and arrays come back wrapped.
 */
public class JsonObjectWrapper {
    private final JSONObject mObject;

    /**
     * Starts with an empty object.
     */
    public JsonObjectWrapper() {
        mObject = new JSONObject();
    }

    /**
     * A malformed or non-object text throws here, so a built instance always holds a parsed
     * object.
     */
    public JsonObjectWrapper(String json) throws JSONException {
        try {
            mObject = new JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JsonObjectWrapper(JSONObject object) {
        mObject = object;
    }

    /**
     * Only objects and arrays are wrapped; strings, numbers, booleans, JSONObject.NULL and null
     * pass through as they are.
     */
    static Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return new JsonObjectWrapper((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new JsonArrayWrapper((JSONArray) value);
        }
        return value;
    }

    public boolean has(String name) {
        return mObject.has(name);
    }

    /**
     * A missing name throws rather than returning null; use has first when the member is optional.
     */
    public Object get(String name) throws JSONException {
        try {
            return wrap(mObject.get(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String name) throws JSONException {
        try {
            return mObject.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String name) throws JSONException {
        try {
            return mObject.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JsonObjectWrapper getJSONObject(String name) throws JSONException {
        try {
            // Throws when the member is missing or is not an object, for example when it holds an
            // array.
            return new JsonObjectWrapper(mObject.getJSONObject(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JsonArrayWrapper getJSONArray(String name) throws JSONException {
        try {
            return new JsonArrayWrapper(mObject.getJSONArray(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * The opt getters never throw: a missing member gives an empty string, 0 or null.
     */
    public String optString(String name) {
        return mObject.optString(name);
    }

    public int optInt(String name) {
        return mObject.optInt(name);
    }

    public long optLong(String name) {
        return mObject.optLong(name);
    }

    public JsonObjectWrapper optJSONObject(String name) {
        JSONObject object = mObject.optJSONObject(name);
        // Null when the member is missing or holds something other than an object.
        return object == null ? null : new JsonObjectWrapper(object);
    }

    public JsonArrayWrapper optJSONArray(String name) {
        JSONArray array = mObject.optJSONArray(name);
        return array == null ? null : new JsonArrayWrapper(array);
    }

    public Object remove(String name) {
        // Gives back the removed value wrapped, or null when the name was absent, since wrap
        // passes null through.
        return wrap(mObject.remove(name));
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
