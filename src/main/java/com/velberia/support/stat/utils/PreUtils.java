/*
 * Wraps the SDK's private SharedPreferences file, which is reached through FrequentAgent.mConf's
 * context. Every call looks the file up again, so the accessors begin working as soon as mConf and
 * its context are set. Until then, getters return the given default and setters do nothing. All
 * writes go through apply, so they are visible in memory at once and reach disk asynchronously.
 */
package com.velberia.support.stat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velberia.support.stat.config.FrequentAgent;

import java.util.Map;

/**
 * The SDK's own preferences ("stat_prefs") in the context given to init. Before init reads give
 * the defaults and writes are dropped.
 */
public class PreUtils {
    private static final String NAME = "stat_prefs";

    private PreUtils() {
    }

    private static SharedPreferences prefs() {
        if (FrequentAgent.mConf == null || FrequentAgent.mConf.getContext() == null) {
            // Null is the signal for the "not initialised" fallback in every method below.
            return null;
        }
        return FrequentAgent.mConf.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        SharedPreferences p = prefs();
        return p == null ? defValue : p.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putString(key, value).apply();
        }
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences p = prefs();
        return p == null ? defValue : p.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putLong(key, value).apply();
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences p = prefs();
        return p == null ? defValue : p.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Writes String, Long, Integer and Boolean values in one edit.
     */
    public static void batchPut(Map<String, Object> values) {
        SharedPreferences p = prefs();
        if (p == null || values == null) {
            return;
        }
        SharedPreferences.Editor editor = p.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof String) {
                editor.putString(entry.getKey(), (String) v);
            } else if (v instanceof Long) {
                editor.putLong(entry.getKey(), (Long) v);
            } else if (v instanceof Integer) {
                // An Integer is stored as an int, so keys later read through getLong need a Long
                // here, because SharedPreferences does not convert between the two.
                editor.putInt(entry.getKey(), (Integer) v);
            } else if (v instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) v);
            }
        }
        editor.apply();
    }
}
