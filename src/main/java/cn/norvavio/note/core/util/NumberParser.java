/*
 * Parses decimal numbers leniently, returning zero for null or malformed input, and tests
 * character sequences for emptiness.
 */
package cn.norvavio.note.core.util;

public class NumberParser {
    /**
     * A result of 0 does not tell "0" apart from null or "abc"; values outside the int range also
     * give 0.
     */
    public static int parseIntOrZero(String numString) {
        if (numString == null) {
            return 0;
        }
        try {
            int value = Integer.parseInt(numString);
            return value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLongOrZero(String numString) {
        if (numString == null) {
            return 0L;
        }
        try {
            long value = Long.parseLong(numString);
            return value;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
