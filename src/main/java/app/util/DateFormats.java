/*
 * Formats dates by pattern using SimpleDateFormat instances created once in the static block and
 * shared. A pattern that was never registered falls back to the three-space default pattern.
 */
package app.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DateFormats {
    private static final DateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd   HH:mm");
    private static final HashMap<String, DateFormat> formatCache = new HashMap<>();

    static {
        formatCache.put("yyyy-MM-dd   HH:mm", defaultFormat);
        register("yyyyMMdd");
        register("yyyy-MM-dd");
        register("yyyy.MM.dd");
        register("MM-dd");
        register("HH:mm");
        register("MM/dd/yyyy   HH:mm");
        register("dd/MM/yyyy   HH:mm");

        // Single-space variant, kept under a separate key from the three-space default.
        register("yyyy-MM-dd HH:mm");
    }

    public static String format(Date date, String pattern) {
        DateFormat df = formatCache.get(pattern);
        if (df == null) {
            df = defaultFormat;
        }
        // SimpleDateFormat keeps mutable state, so each cached instance is locked while it
        // formats; calls with different patterns do not block each other.
        synchronized (df) {
            return df.format(date);
        }
    }

    private static void register(String pattern) {
        formatCache.put(pattern, new SimpleDateFormat(pattern));
    }
}
