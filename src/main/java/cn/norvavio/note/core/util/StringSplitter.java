/*
 * Splits a string into its text pieces and marks where each delimiter stood.
 */
package cn.norvavio.note.core.util;

import java.util.ArrayList;

public class StringSplitter {
    // Each delimiter occurrence is represented by a null entry in the result
    public static ArrayList<String> splitKeepDelimiters(String s, String delim) {
        int sLen = s.length();
        ArrayList<String> res = new ArrayList<>();
        int tokStart = 0;
        while (tokStart < sLen) {
            int tokEnd = s.indexOf(delim, tokStart);
            if (tokEnd < 0) {
                res.add(s.substring(tokStart));
                tokStart = sLen;
            } else {
                // Adjacent delimiters add no empty text between them, so with delimiter "," the
                // string "a,,b" yields "a", null, null, "b"; an empty input yields an empty list.
                if (tokEnd != tokStart) {
                    res.add(s.substring(tokStart, tokEnd));
                }
                res.add(null);
                tokStart = tokEnd + 1;
            }
        }
        return res;
    }
}
