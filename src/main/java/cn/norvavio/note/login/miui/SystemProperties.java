/*
 * Reads a system build property by calling the non-public static Build.getString through
 * reflection. It returns the caller's default when the value is empty, when it equals "unknown",
 * or when any reflective step fails.
 */
package cn.norvavio.note.login.miui;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static String getSystemProperty(String property,
                                           String defaultValue) {
        try {
            Class clazz = Class.forName("android.os.Build");
            Method getString = clazz.getDeclaredMethod("getString",
                    new Class[]{String.class});
            // setAccessible is needed because getString is not public, and the flag is only set
            // when the method is not already accessible.
            if ((getString != null) && (!getString.isAccessible())) {
                getString.setAccessible(true);
            }
            String value = (String) getString.invoke(null, new Object[]{property});
            return ((TextUtils.isEmpty(value)) || ("unknown".equals(value))) ?
                    defaultValue :
                    value;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return defaultValue;
    }
}
