package cn.norvavio.note.base;

import android.content.Context;
import android.content.res.Resources;

import cn.norvavio.note.R;

/**
 * Resource lookups against the Application from AppBase.getInstance, so every method needs
 * onCreate to have run first.
 */
public class ResourceUtil {
    /**
     * Retrieve a style resource identifier for the given resource name.
     * 
     * @see Resources#getIdentifier(String, String, String)
     */
    public static int getStyleId(String styleResName) {
        return getResources2().getIdentifier(styleResName, "style", getPackageName2());
    }

    private static Context getAppContext() {
        return AppBase.getInstance();
    }

    private static String getPackageName2() {
        return getAppContext().getPackageName();
    }

    /**
     * Reads a static int[] field of R.styleable by name; returns null when the field is missing,
     * inaccessible or not an int[].
     */
    public static int[] getStyleableArray(String arrayName) {
        int[] result = null;
        try {
            Class<R.styleable> clazz = R.styleable.class;
            Object value = clazz.getDeclaredField(arrayName).get(clazz);
            if (value instanceof int[]) {
                result = (int[]) value;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns 0 when the field is missing or inaccessible; a non-Integer field's
     * ClassCastException is swallowed, also giving 0.
     */
    public static int getIntField(String fieldName) {
        Integer result = 0;
        try {
            Class<R.styleable> clazz = R.styleable.class;
            // A static field of a null Integer value makes unboxing on return throw a
            // NullPointerException outside the try.
            result = (Integer) clazz.getDeclaredField(fieldName).get(clazz);
        } catch (Exception e) {
        }
        return result;
    }

    public static Resources getResources2() {
        return getAppContext().getResources();
    }
}
