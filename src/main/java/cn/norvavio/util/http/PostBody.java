/*
 * Builds a JSON request body as a key–value map that the constructor seeds with "ua" = "1"; put
 * chains, replaces the value of a repeated key, and toString serializes through one shared Gson.
 */
package cn.norvavio.util.http;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class PostBody {
    private static Gson sGson = new Gson();
    private Map<String,Object> jsonObject = new HashMap<String, Object>();

    public PostBody() {
        jsonObject.put("ua", "1");
    }
    public PostBody put(String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad param, key="+key+" value="+value);
        }
        return this;
    }

    @Override
    public String toString() {
        return sGson.toJson(jsonObject);
    }
}
