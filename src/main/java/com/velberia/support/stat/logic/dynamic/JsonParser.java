/*
 * Builds objects of a given class from JSON by reflection. parseObject creates an instance through
 * the no-argument constructor and fills each public field typed String, int/Integer, long/Long or
 * boolean/Boolean from the JSON key of the same name. parseArray applies parseObject to every
 * element of an array. Fields of other types keep their defaults.
 */
package com.velberia.support.stat.logic.dynamic;

import com.velberia.support.stat.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
    public static <T> T parseObject(JSONObject jsonObject, Class clazz) {
        Object object = null;
        // Null input returns null rather than an empty instance.
        if (jsonObject == null || clazz == null) return (T) object;

        try {
            object = clazz.newInstance();
            Field[] fields = clazz.getFields();
            for (int i = 0, len = (fields == null) ? 0 : fields.length; i < len; ++i) {
                Field field = fields[i];
                field.setAccessible(true);
                String fieldName = field.getName();
                String fieldTypeName = field.getType().getSimpleName();
                if ("String".equals(fieldTypeName)) {
                    // Missing keys take defaults: an empty string here, 0 for the number types and
                    // false for booleans, so an absent key reads the same as a zero value.
                    field.set(object, jsonObject.optString(fieldName, ""));
                } else if ("Integer".equals(fieldTypeName) || "int".equals(fieldTypeName)) {
                    // The value is set boxed, so both boxed and primitive fields can take it.
                    field.set(object, jsonObject.optInt(fieldName, 0));
                } else if ("Long".equalsIgnoreCase(fieldTypeName)) {
                    field.set(object, jsonObject.optLong(fieldName, 0));
                } else if ("Boolean".equalsIgnoreCase(fieldTypeName)) {
                    field.set(object, jsonObject.optBoolean(fieldName, false));
                }
            }
        } catch (Exception e) {
            // If construction fails, null is returned; if a later field fails, the partly filled
            // instance is returned.
            LogUtil.e(e.getMessage(), e);
        }
        return (T) object;
    }

    public static <T> ArrayList<T> parseArray(JSONArray jsonArray, Class clazz) {
        if (clazz == null || jsonArray == null) return null;
        ArrayList<T> arrayList = new ArrayList<T>();
        for (int i = 0, len = jsonArray.length(); i < len; ++i) {
            // An element that is not an object gives null here, parseObject then returns null, and
            // the element is skipped without ending the loop.
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            T object = parseObject(jsonObject, clazz);
            if (object != null) arrayList.add(object);
        }
        return arrayList;
    }
}
