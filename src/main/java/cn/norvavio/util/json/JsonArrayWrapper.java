/*
 * Puts an org.json array behind a small API whose failing reads throw the project's unchecked
 * JSONException.
 */
package cn.norvavio.util.json;

import org.json.JSONArray;

/**
 * A JSON array over org.json; objects and arrays in it come back wrapped.
 */
public class JsonArrayWrapper {
    private final JSONArray mArray;

    /**
     * Package-private; only JsonObjectWrapper creates these, and the wrapper shares the given
     * array rather than copying it.
     */
    JsonArrayWrapper(JSONArray array) {
        mArray = array;
    }

    public int length() {
        return mArray.length();
    }

    public Object get(int index) throws JSONException {
        try {
            // An index out of range throws, now as the unchecked exception.
            return JsonObjectWrapper.wrap(mArray.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String optString(int index) {
        // Returns an empty string when the index is out of range instead of throwing.
        return mArray.optString(index);
    }

    @Override
    public String toString() {
        return mArray.toString();
    }
}
