/*
 * Converts audio attachment references between their one-line text form and AudioTag objects.
 * parse tries the current syntax first and then an escaped legacy syntax, and both feed
 * parseMatcher. format builds the current syntax, and write and toString reuse it, so anything
 * written can be read again by the first pattern.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.util.NumberParser;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioTag implements Cloneable {

    /**
     * Current syntax is a literal "![audio]", optional spaces, the path in parentheses, then
     * "{d:page;c:start;f:end}" with digit-only values. matches() requires the whole string to fit.
     */
    private static final Pattern PATTERN      = Pattern.compile("!\\[audio\\] *\\((.*)\\)\\{d:([0-9]+);c:([0-9]+);f:([0-9]+)\\}");
    /**
     * Legacy syntax has backslashes before the square brackets and accepts any text in the three
     * fields, so values may carry backslashes that parseMatcher strips.
     */
    private static final Pattern LEGACY_PATTERN = Pattern.compile("!\\\\\\[audio\\\\\\] *\\((.*)\\)\\{d:(.*);c:(.*);f:(.*)\\}");
    private              String  path;
    private              int     page;
    private              long start;
    private              long end;

    public AudioTag(String path, int page, long start, long end) {
        this.path = path;
        this.page = page;
        this.start = start;
        this.end = end;
    }

    /**
     * Returns null for null input or when neither pattern matches the whole string. Example:
     * "![audio](a1){d:3;c:0;f:1500}" yields path "a1", page 3, start 0 and end 1500.
     */
    public static AudioTag parse(String str) {
        if (str == null) return null;
        Matcher matcher = PATTERN.matcher(str);
        if (matcher.matches()) {
            return parseMatcher(matcher);
        } else {
            matcher = LEGACY_PATTERN.matcher(str);
            if (matcher.matches()) {
                return parseMatcher(matcher);
            }
        }

        return null;
    }

    private static AudioTag parseMatcher(Matcher matcher) {
        if (matcher == null) return null;
        String path = matcher.group(1);
        // Backslashes are removed before parsing because the legacy pattern captures them inside
        // numbers, e.g. "1\5" becomes "15".
        int page = NumberParser.parseIntOrZero(matcher.group(2).replace("\\", ""));
        long start = NumberParser.parseLongOrZero(matcher.group(3).replace("\\", ""));
        long end = NumberParser.parseLongOrZero(matcher.group(4).replace("\\", ""));
        return new AudioTag(path, page, start, end);
    }

    /**
     * A null path is written as empty parentheses, so parsing that output gives path "" rather
     * than null.
     */
    public static String format(String path, int page, long start, long end) {
        return "![audio](" + (path == null ? "" : path) + ")" +
                "{d:" + page + ";c:" + start + ";f:" + end + "}";
    }

    public int getPage() { return this.page; }

    /**
     * Writes one tag per line, with the trailing newline separating it from the next record.
     * getBytes() with no argument uses the platform default charset.
     */
    void write(BufferedOutputStream os) throws IOException {
        os.write(format(path, page, start, end).getBytes());
        os.write('\n');
    }

    public String getPath() { return this.path; }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        else if (o != null && AudioTag.class == o.getClass()) {
            AudioTag audioTag = (AudioTag) o;
            if (this.page != audioTag.page) return false;
            else if (this.start != audioTag.start) return false;
            else if (this.end != audioTag.end) return false;
            else return this.path.equals(audioTag.path);
        } else return false;
    }

    /**
     * Mixes the path, page and both longs with multiplier 31, folding each long's high 32 bits
     * into its low bits. It covers the same fields that equals compares.
     */
    public int hashCode() {
        int result = this.path.hashCode();
        result = 31 * result + this.page;
        result = 31 * result + (int) (this.start ^ this.start >>> 32);
        result = 31 * result + (int) (this.end ^ this.end >>> 32);
        return result;
    }

    public String toString() { return format(this.path, this.page, this.start, this.end); }
}
