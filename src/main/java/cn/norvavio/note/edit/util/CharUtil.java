/*
 * Sorts a single UTF-16 char into one of five display types for text layout. classify runs the
 * predicates in a fixed order and the first match wins, so a char that several predicates accept
 * gets the earlier type.
 */
package cn.norvavio.note.edit.util;

public class CharUtil {
    public static enum CharType{
        FULL_WIDTH,
        HALF_WIDTH,
        Emoji,
        Invisiable,
        Enter
    }
    
    public static CharType classify(char ch){

        if (isLineBreak(ch))return CharType.Enter;
        // isPrintable accepts the control chars other than 0x00, tab, LF and CR, as well as
        // surrogate halves and 0xFFFE/0xFFFF, so 0xD83D is classified as Emoji here.
        if (isPrintable(ch))return CharType.Emoji;
        if (isInvisible(ch))return CharType.Invisiable;
        // Only chars that no earlier check took reach this test: anything up to 0xFF, such as
        // 0xE9, is HALF_WIDTH, and everything above is FULL_WIDTH.
        if (isLatin1(ch)) return CharType.HALF_WIDTH;
        return CharType.FULL_WIDTH;
    }
    
    // 合法XML字符范围以外的字符（如代理项）
    private static boolean isPrintable(char c) {
        return  c != 0x0000
                && c != 0x0009 // \t
                && c != 0x000A // \n
                && c != 0x000D // \r
                && (c < 0x0020 || c > 0xD7FF)// 控制字符
                && (c < 0xE000 || c > 0xFFFD) //Unicode私有保留值
                && (c < 0x10000 || c > 0x10FFFF);		// 超过2字节的三字节
    }

    private static boolean isLineBreak(char ch) {
        return ch == '\r' || ch == '\n';
    }

    private static boolean isLatin1(char ch) {
        String str = String.valueOf(ch);
        // The pattern matches a one-char string only when the char lies outside 0x00-0xFF, and the
        // negation turns that into a range test.
        return !str.matches("[^\\x00-\\xff]");
    }

    // ascii 0-25 & 127 just display blank, and U+0020
    private static boolean isInvisible(char ch) {
        if (isLineBreak(ch)) return false;
        return (ch >= 0x00 && ch <= 0x19) || ch == 0x7F || ch == ' ';
    }
}
