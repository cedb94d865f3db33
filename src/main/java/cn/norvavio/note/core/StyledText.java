/*
 * Holds one run of text with four independent style flags and renders it as inline markup. The
 * flags travel as a bitmask, bold 1, italic 2, strike 4 and underline 8, through setFlags and
 * getStyleFlags, so substring and suffix keep the style of the run they cut from. toString renders
 * the raw text, while writeTo escapes the text for saving.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class StyledText implements Cloneable {
    public String text;

    private boolean bold;
    private boolean italic;
    private boolean strike;
    private boolean underline;

    public StyledText(String t) {
        text = t;
    }

    public StyledText(String t, int flags) {
        text = t;
        setFlags(flags);
    }

    /**
     * Each bit is read on its own, so flags 5 sets bold and strike and clears italic and
     * underline; bits above 8 are ignored.
     */
    public void setFlags(int flags) {
        bold = (flags & 1) != 0;
        italic = (flags & 2) != 0;
        strike = (flags & 4) != 0;
        underline = (flags & 8) != 0;
    }

    public StyledText suffix(int start) {
        return substring(start, text.length());
    }

    public boolean isItalic() {
        return italic;
    }

    /**
     * Indices follow String.substring, 0 <= start <= end <= length, or
     * StringIndexOutOfBoundsException is thrown; e.g. "hello" with 1 and 3 becomes "hlo".
     */
    public void deleteRange(int start, int end) {
        text = text.substring(0, start) + text.substring(end);
    }

    /**
     * insertPos must lie in 0 to length; e.g. "ho" with "ell" inserted at 1 becomes "hello".
     */
    public void insertText(String other, int insertPos) {
        text = text.substring(0, insertPos) + other + text.substring(insertPos);
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isStrike() {
        return strike;
    }

    public StyledText substring(int start, int end) {
        return new StyledText(text.substring(start, end), getStyleFlags());
    }

    public int getStyleFlags() {
        int result = 0;
        if (bold) {
            result |= 1;
        }
        if (italic) {
            result |= 2;
        }
        if (strike) {
            result |= 4;
        }
        if (underline) {
            result |= 8;
        }
        return result;
    }

    /**
     * Accepts a single bit only; a combined value such as 3 falls to default and reports false.
     */
    boolean isFlagSet(int flag) {
        switch (flag) {
            case 1:
                return bold;
            case 2:
                return italic;
            case 4:
                return strike;
            case 8:
                return underline;
            default:
                return false;
        }
    }

    /**
     * Flips one bit: flags 5 with flag 4 gives 1, and flags 1 with flag 4 gives 5.
     */
    public static int toggleFlag(int flags, int flag) {
        return (flags & flag) != 0 ? flags & (~flag) : flags | flag;
    }

    /**
     * As in isFlagSet, only single-bit values change anything; any other value is ignored.
     */
    void setFlag(int flag) {
        switch (flag) {
            case 1:
                bold = true;
                return;
            case 2:
                italic = true;
                return;
            case 4:
                strike = true;
                return;
            case 8:
                underline = true;
                return;
            default:
                return;
        }
    }

    void clearFlag(int flag) {
        switch (flag) {
            case 1:
                bold = false;
                return;
            case 2:
                italic = false;
                return;
            case 4:
                strike = false;
                return;
            case 8:
                underline = false;
                return;
            default:
                return;
        }
    }

    /**
     * Keeps the characters before end; e.g. "hello" truncated at 2 gives "he".
     */
    public void truncate(int end) {
        deleteRange(end, text.length());
    }

    /**
     * A shallow copy is enough here because every field is a primitive or an immutable String.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return render(false);
    }

    /**
     * Bytes are encoded with the platform default charset through String.getBytes().
     */
    void writeTo(BufferedOutputStream output) throws IOException {
        String str = render(true);
        output.write(str.getBytes());
    }

    /**
     * Null or empty text renders as an empty string with no markers. Markers open in the order
     * bold, italic, strike, underline and close in reverse so they nest; bold and italic "hi"
     * renders as ***hi***.
     */
    private String render(boolean forSave) {
        String str = this.text;
        if (str == null || str.length() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        if (bold) {
            sb.append("**");
        }
        if (italic) {
            sb.append("*");
        }
        if (strike) {
            sb.append("~~");
        }
        if (underline) {
            sb.append("~");
        }
        // When saving, the text itself is escaped before the style markers wrap it
        sb.append(forSave ? MarkupUtil.escape((CharSequence) this.text) : this.text);
        if (underline) {
            sb.append("~");
        }
        if (strike) {
            sb.append("~~");
        }
        if (italic) {
            sb.append("*");
        }
        if (bold) {
            sb.append("**");
        }
        return sb.toString();
    }
}
