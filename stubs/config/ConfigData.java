package config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's remote configuration data: configuration items by id, empty unless a
 * test's own call puts one in.
 */
public class ConfigData {
    private final Map<Integer, ConfigItem> items = new HashMap<Integer, ConfigItem>();

    public ConfigItem getConfig(int id) {
        return items.get(id);
    }

    public void putConfig(int id, ConfigItem item) {
        items.put(id, item);
    }

    public static class ConfigItem {
        private final JsonObject values;

        public ConfigItem(JsonObject values) {
            this.values = values;
        }

        public JsonArray getJsonArray(String key) {
            return values.has(key) ? values.getAsJsonArray(key) : null;
        }

        public int getInt(String key, int defaultValue) {
            return values.has(key) ? values.get(key).getAsInt() : defaultValue;
        }
    }
}
