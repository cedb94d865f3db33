/*
 * Compares two character sequences by content: the same reference matches, a null on either side
 * or differing lengths fail, two Strings use String.equals, and any other pair is compared char by
 * char.
 */
package cn.norvavio.note.edit.input;

public class CharSequenceUtils {

    public static boolean contentEquals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2)
            return true;
        if (cs1 == null || cs2 == null)
            return false;
        int length = cs1.length();
        if (length != cs2.length())
            return false;
        if (cs1 instanceof String && cs2 instanceof String)
            return cs1.equals(cs2);
        else {
            for (int i = 0; i < length; i++) {
                if (cs1.charAt(i) != cs2.charAt(i))
                    return false;
            }
            return true;
        }
    }

}
