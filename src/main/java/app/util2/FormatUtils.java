/*
 * Formats a date with milliseconds and a numeric zone offset using US symbols, and treats a null
 * or zero-length string as empty.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    public static String formatTime(Date time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZZ", Locale.US);
        return simpleDateFormat.format(time);
    }

    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }
}
