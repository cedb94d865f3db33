/*
 * Holds one image reference and converts it to and from the line form "![alt](path)" with an
 * optional "{w:N;h:N}" size suffix. parse reads a whole line, and toMarkdown builds it back for
 * both writeTo and toString.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageInfo implements Cloneable {

    /**
     * The whole line must match, and spaces may sit between ']' and '('. For example,
     * "![a](b.png){w:10;h:20}" gives alt a, path b.png, width 10 and height 20.
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile("!\\[(.*)\\] *\\((.*)\\)(?:\\{w:([0-9]+);h:([0-9]+)\\})?");
    private String altText;
    private String path;
    private int width;
    private int height;

    public ImageInfo(String alt, String path) {
        this(alt, path, -1, -1);
    }

    public ImageInfo(String alt, String path, int width, int height) {
        this.altText = alt;
        this.path = path;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns null for null input or a line that doesn't match. A missing size becomes -1, and a
     * digit run too long for an int makes Integer.valueOf throw NumberFormatException.
     */
    public static ImageInfo parse(String line) {
        if (line == null) {
            return null;
        }
        Matcher matcher = IMAGE_PATTERN.matcher(line);
        if (matcher.matches()) {
            String alt = matcher.group(1);
            String path = matcher.group(2);
            int width = matcher.group(3) == null ? -1 : Integer.valueOf(matcher.group(3));
            int height = matcher.group(4) == null ? -1 : Integer.valueOf(matcher.group(4));
            return new ImageInfo(alt, path, width, height);
        }
        return null;
    }

    public static String toMarkdown(String altText, String path, int width, int height) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("![").append(altText == null ? "" : altText);
        buffer.append("](").append(path == null ? "" : path).append(")");
        // The size is written only when both values are positive, so the -1 defaults or a zero
        // width leave the suffix out, and null text becomes empty.
        if (width > 0 && height > 0) {
            buffer.append("{w:").append(width).append(";h:").append(height).append("}");
        }
        return buffer.toString();
    }

    public int getHeight() {
        return height;
    }

    void writeTo(BufferedOutputStream sink) throws IOException {
        sink.write(toMarkdown(altText, path, width, height).getBytes());
        sink.write('\n');
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return toMarkdown(altText, path, width, height);
    }
}
