package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for MMKV, Tencent's key-value store (a native library, not on the class path): one
 * store per id with the members the app calls, kept in memory for the life of the process.
 */
public class MMKV {
    private static final Map<String, MMKV> STORES = new HashMap<String, MMKV>();

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * Needs no MMKV.initialize call first, unlike MMKV, which throws IllegalStateException then.
     */
    public static MMKV mmkvWithID(String id) {
        synchronized (STORES) {
            MMKV store = STORES.get(id);
            if (store == null) {
                store = new MMKV();
                STORES.put(id, store);
            }
            return store;
        }
    }

    /**
     * A null value removes the key, as MMKV does.
     */
    public boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return true;
    }

    public boolean encode(String key, int value) {
        values.put(key, value);
        return true;
    }

    public String decodeString(String key, String defaultValue) {
        return read(key, String.class, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return read(key, Integer.class, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return read(key, Long.class, defaultValue);
    }

    public MMKV putLong(String key, long value) {
        values.put(key, value);
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return read(key, Boolean.class, defaultValue);
    }

    public MMKV putBoolean(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    /**
     * A value stored under the key as another type reads as the default.
     */
    private <T> T read(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
