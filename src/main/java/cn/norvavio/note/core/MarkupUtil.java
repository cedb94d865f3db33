/*
 * escape puts a backslash before every *, ~ and \, and unescape drops each backslash and keeps the
 * character after it, so unescape(escape(s)) always gives back s.
 */
package cn.norvavio.note.core;

/**
 * 样式标记（* ~）与转义符 \ 的转义和反转义。
 */
public class MarkupUtil {

    public static String escape(CharSequence text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // For example, a*b\c becomes a\*b\\c.
            if (ch == '*' || ch == '~' || ch == '\\') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    public static String unescape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A backslash at the very end has nothing after it and is kept as it is.
            if (ch == '\\' && i + 1 < text.length()) {
                ch = text.charAt(++i);
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
