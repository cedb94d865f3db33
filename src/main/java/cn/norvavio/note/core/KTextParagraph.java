/*
 * Holds a paragraph's text as an ordered list of StyledText runs with style flags, and caches
 * their joined text in text. parseStyles reads markup and finds markers: "**" bold, "*" italic,
 * "~~" strikethrough, "~" underline, with backslash escaping the next character. appendStyledRuns
 * then cuts the text at those markers and toggles flags 1, 2, 4 and 8. Editing methods find the
 * run holding a character offset by summing run lengths, change that run, and call refreshText so
 * text stays in step. writeTo and writeRange let each run write itself, ending with a newline.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个KTextParagraph是一组依次排列的StyledText
 */
public class KTextParagraph implements Cloneable {

    /**
     * Runs in display order; their texts joined must always equal text.
     */
    private List<StyledText> runs = new ArrayList<StyledText>();
    /**
     * Cache rebuilt by refreshText after each change to the runs.
     */
    String text = "";

    /**
     * 加入一个文字run
     */
    private KTextParagraph appendRun(StyledText run) {
        runs.add(run);
        refreshText();
        return this;
    }

    /**
     * 返回run个数
     */
    public int runCount() {
        return runs.size();
    }

    /**
     * 返回指定的偏移位置对应的runIndex
     */
    public int runIndexAt(int offset) {
        // Returns the first run whose cumulative end reaches the offset, so a boundary offset maps
        // to the earlier run. With runs "ab","cd", offset 2 gives 0 and offset 3 gives 1. An
        // offset past the end gives the last index, and no runs gives -1.
        int len = 0;
        int index = 0;
        int runCount = runs.size();
        for (index = 0; index < runCount; index++) {

            StyledText run = runs.get(index);

            len += run.getText().length();
            if (len >= offset) {
                return index;
            }
        }

        return index - 1;
    }

    /**
     * 连接一个新的KTextParagraph到当前段落的尾端，返回当前段落
     */
    public KTextParagraph append(KTextParagraph paragraph) {
        // The other paragraph's run objects are added as they are, so both paragraphs then share
        // them.
        runs.addAll(paragraph.runs);
        refreshText();
        return this;
    }

    /**
     * A marker found by parseStyles: its position in the raw markup and which style it toggles.
     */
    public static class StyleSpan2 {

        /**
         * 一个样式区域起点的偏移位置
         */
        public int start;

        /**
         * 一个样式占位符的类型
         */
        public PlaceHolderType type;

        StyleSpan2(int start, PlaceHolderType type) {
            this.start = start;
            this.type = type;
        }

        /**
         * Number of markup characters the marker takes up, skipped when the runs are built.
         */
        public int getMarkerLength() {
            if (type == PlaceHolderType.bold) {
                return 2;
            } else if (type == PlaceHolderType.italic) {
                return 1;
            } else if (type == PlaceHolderType.underline) {
                return 1;
            } else if (type == PlaceHolderType.strikeThrough) {
                return 2;
            } else {
                throw new RuntimeException("PlaceHolderType error");
            }
        }
    }

    enum PlaceHolderType {
        bold,
        italic,
        strikeThrough,
        underline
    }

    /**
     * Text between markers becomes a run with the current flags, and each marker toggles its flag.
     * For "**a**", the spans are bold at 0 and bold at 3. This gives the single run "a" with flag
     * 1, and the marker characters are dropped.
     */
    private void appendStyledRuns(String content, List<StyleSpan2> spans) {

        int offset = 0;
        int style = 0;
        for (int i = 0, n = spans.size(); i < n; i++) {
            StyleSpan2 span = spans.get(i);
            KTextParagraph.PlaceHolderType type = span.type;

            if (offset < span.start) {
                String str = content.substring(offset, span.start);
                runs.add(new StyledText(MarkupUtil.unescape(str), style));
            }
            offset = span.start + span.getMarkerLength();
            if (span.type == PlaceHolderType.bold) {
                style = StyledText.toggleFlag(style, 1);

            } else if (type == PlaceHolderType.italic) {
                style = StyledText.toggleFlag(style, 2);

            } else if (type == PlaceHolderType.strikeThrough) {

                style = StyledText.toggleFlag(style, 4);

            } else if (type == PlaceHolderType.underline) {
                style = StyledText.toggleFlag(style, 8);

            } else {
                continue;
            }
        }

        if (offset < content.length()) {
            runs.add(new StyledText(MarkupUtil.unescape(content.substring(offset)), style));
        }
    }

    /**
     * Scans once with one character of lookbehind: the flags remember a pending "*" or "~" until
     * the next character shows whether it is single or doubled. With "*a*", the 'a' turns the
     * pending '*' into italic at 0. The count is then odd, so the closing '*' is taken at once as
     * italic at 2.
     */
    public static List<StyleSpan2> parseStyles(String str) {
        List<StyleSpan2> spans = new ArrayList<KTextParagraph.StyleSpan2>();
        int len = str.length();
        boolean isPreviousBold = false;
        boolean isPreviousDel = false;
        boolean isPrevious = false;
        int italicAppendCount = 0;
        int undelineCount = 0;
        int i = -1;
        while (++i < len) {
            char ch = str.charAt(i);

            if (ch == '*') {
                // A pending single '~' followed by '*' is an underline marker at the '~'.
                if (isPreviousDel) { // 处理连续的~*
                    int declen = i - 1;
                    undelineCount++;
                    isPreviousDel = false;
                    spans.add(new StyleSpan2(declen, KTextParagraph.PlaceHolderType.underline));
                }
                // A character after a backslash is literal and makes no marker.
                if (isPrevious) {
                    isPrevious = false;
                    continue;
                }

                if (!isPreviousBold) {
                    // An odd italic count means an italic is open, so a lone '*' closes it at once
                    // rather than waiting for a second star.
                    if (italicAppendCount % 2 != 0) {
                        spans.add(new StyleSpan2(i, KTextParagraph.PlaceHolderType.italic));
                        italicAppendCount++;
                        isPreviousBold = false;
                    } else {
                        isPreviousBold = true;
                    }
                } else {
                    int len2 = i - 1;
                    spans.add(new StyleSpan2(len2, PlaceHolderType.bold));
                    isPreviousBold = false;
                }
            } else if (ch == '~') {
                if (isPreviousBold) {
                    int len2 = i - 1;
                    isPreviousBold = false;
                    italicAppendCount++;
                    spans.add(new StyleSpan2(len2, KTextParagraph.PlaceHolderType.italic));
                }
                if (isPrevious) {
                    isPrevious = false;
                    continue;
                }
                if (!isPreviousDel) {
                    // The same rule for underline: an odd count closes at once, otherwise wait to
                    // see if this is "~~".
                    if (undelineCount % 2 == 0) {
                        isPreviousDel = true;
                    } else {
                        spans.add(new StyleSpan2(i, PlaceHolderType.underline));
                        undelineCount++;
                        isPreviousDel = false;
                    }
                } else {
                    int len2 = i - 1;
                    isPreviousDel = false;
                    spans.add(new StyleSpan2(len2, KTextParagraph.PlaceHolderType.strikeThrough));
                }
            } else {
                // Any other character settles a pending single '*' as italic or '~' as underline
                // at the previous index.
                if (isPreviousBold) {
                    int len2 = i - 1;
                    italicAppendCount++;
                    spans.add(new StyleSpan2(len2, KTextParagraph.PlaceHolderType.italic));
                }
                if (isPreviousDel) {
                    int declen = i - 1;
                    undelineCount++;
                    spans.add(new StyleSpan2(declen, KTextParagraph.PlaceHolderType.underline));
                }
                if (isPrevious) {
                    isPrevious = false;
                    isPreviousBold = false;
                    isPreviousDel = false;
                    continue;
                }
                if (ch == '\\') {
                    isPrevious = true;
                } else {
                    isPrevious = false;
                }
                isPreviousDel = false;
                isPreviousBold = false;
            }
        }
        // A marker pending at the end of the string is settled as a single one at the last index.
        if (isPreviousBold) {
            int len2 = i - 1;
            spans.add(new StyleSpan2(len2, KTextParagraph.PlaceHolderType.italic));
        }
        if (isPreviousDel) {
            int len2 = i - 1;
            spans.add(new StyleSpan2(len2, KTextParagraph.PlaceHolderType.underline));
        }
        return spans;
    }

    /**
     * Rebuilds the cached text by joining all run texts.
     */
    private void refreshText() {
        text = "";
        for (int i = 0, count = runs.size(); i < count; i++) {
            StyledText run = runs.get(i);
            text += run.getText();
        }
    }

    /**
     * 删除指定位置范围之内的文字
     */
    public void deleteText(int start, int end) {

        // Start and end are offsets into text; equal offsets delete nothing.
        if (start > end) { // invalid range,throw exception
            throw new RuntimeException("KTextParagraph.deleteText parameter error");
        }

        if (start == end) {
            return;
        }

        int runCount = runs.size();

        if (runCount == 0) {
            return;
        }

        // With a single run, the paragraph offsets are already run offsets.
        if (runCount == 1) {
            StyledText run = runs.get(0);
            run.deleteRange(start, end);
            refreshText();
            return;
        }

        int len = 0;
        int startRunIndex = -1;
        int endRunIndex = -1;
        int startOffset = -1;
        int endOffset = -1;

        // The start uses >= like runIndexAt, so a start on a boundary lands at the end of the
        // earlier run. With runs "ab","cd", deleteText(1,3) truncates run 0 to "a" and cuts "c"
        // from run 1, giving "ad".
        for (int i = 0; i < runCount; i++) {
            StyledText run = runs.get(i);
            len += run.getText().length();
            if (len >= start && startRunIndex == -1) {
                startOffset = start - (len - run.getText().length());
                startRunIndex = i;
            }

            if (len >= end) {
                endOffset = end - (len - run.getText().length());
                endRunIndex = i;
                break;
            }
        }

        StyledText startRun = runs.get(startRunIndex);
        if (startRunIndex == endRunIndex) {
            startRun.deleteRange(startOffset, endOffset);
        } else {
            // delete start run
            startRun.truncate(startOffset);

            StyledText endRun = runs.get(endRunIndex);
            endRun.deleteRange(0, endOffset);

            // Middle runs are removed from the back so the lower indices stay valid; runs emptied
            // at the ends stay in the list.
            for (int i = endRunIndex - 1; i > startRunIndex; i--) {
                runs.remove(i);
            }
        }

        refreshText();
    }

    /**
     * 向输出流中写入 paragraph的所有文字信息(包括style)
     */
    void writeTo(BufferedOutputStream outFile) throws IOException {

        int runCount = runs.size();

        for (int i = 0; i < runCount; i++) {
            StyledText run = runs.get(i);
            run.writeTo(outFile);
        }

        outFile.write('\n');
    }

    /**
     * 向输出流中写入指定位置范围的文字信息(包括style)
     */
    void writeRange(BufferedOutputStream outFile, int start, int end) throws IOException {

        StyledText str = null;

        // Both ends are found with runIndexAt, so each boundary offset belongs to the earlier run.
        int startRunIndex = runIndexAt(start);
        int endRunIndex = runIndexAt(end);

        if (startRunIndex != -1 && endRunIndex != -1) {
            if (startRunIndex == endRunIndex) {
                // The lengths of the runs before the start run turn paragraph offsets into offsets
                // inside that run.
                int offset = 0;
                StyledText startRun = runs.get(startRunIndex);
                for (int i = 0; i < startRunIndex; i++) {
                    offset += runs.get(i).getText().length();
                }
                str = startRun.substring(start - offset, end - offset);
            } else {
                // write start run
                int offset = 0;
                StyledText startRun = runs.get(startRunIndex);
                for (int i = 0; i < startRunIndex; i++) {
                    offset += runs.get(i).getText().length();
                }
                startRun.suffix(start - offset).writeTo(outFile);

                // write the middle runs
                for (int i = startRunIndex + 1; i < endRunIndex; i++) {
                    StyledText run = runs.get(i);
                    run.writeTo(outFile);
                }

                // write the end run

                StyledText endRun = runs.get(endRunIndex);
                // Adding the lengths from the start run to the one before the end run gives the
                // end run's base offset.
                for (int i = startRunIndex; i < endRunIndex; i++) {
                    offset += runs.get(i).getText().length();
                }
                str = endRun.substring(0, end - offset);
            }

            str.writeTo(outFile);
        }

        // The newline is written even when there are no runs.
        outFile.write('\n');

    }

    /**
     * 向text的末尾添加文字
     */
    public void appendText(String text) {
        // Appends at the end, so the new text takes the last run's style.
        insertText(text, this.text.length());
    }

    /**
     * 在offset这个位置插入文字,文字被插入的位置决定了它的style
     */
    public void insertText(String str, int offset) {

        // An offset past the end is only accepted when there are no runs yet.
        if (offset > text.length() && runs.size() > 0) {
            throw new RuntimeException("KTextParagraph insert text index error");
        }

        // The first text of an empty paragraph becomes one unstyled run.
        if (runs.size() == 0) {
            runs.add(new StyledText(str));
        } else {
            StyledText curRun = null;
            int runCount = runs.size();
            int len = 0;
            // A boundary offset picks the earlier run, so text typed at the end of a bold run "ab"
            // followed by "cd" becomes bold too.
            for (int i = 0; i < runCount; i++) {
                curRun = runs.get(i);
                len += curRun.getText().length();
                if (len >= offset) {
                    break;
                }
            }

            offset -= (len - curRun.getText().length());

            curRun.insertText(str, offset);
        }

        refreshText();
    }

    /**
     * 向paragraph的末尾按照markdown格式添加文字内容
     * 
     * @param markdown
     * @return markdown的长度
     */
    public int appendMarkup(String markdown) {

        // Null or empty markup still adds one empty run, so the paragraph always has a run to
        // insert into.
        if (markdown == null || markdown.length() == 0) {
            runs.add(new StyledText(""));
            refreshText();
            return 0;
        }

        String str = markdown;

        List<StyleSpan2> spans = parseStyles(str);
        // Without markers, the whole string is unescaped into one unstyled run. The return value
        // is the raw markup length, markers included.
        if (spans.size() == 0) {
            runs.add(new StyledText(MarkupUtil.unescape(str)));
            refreshText();
            return str.length();
        }

        appendStyledRuns(str, spans);
        refreshText();
        return str.length();
    }

    public StyledText runAt(int i) {
        return runs.get(i);
    }

    public final String getText() {
        return text;
    }

    public boolean isEmpty() {
        return text == null || text.length() == 0;
    }

    /**
     * Returns two new paragraphs and leaves this one unchanged. With runs "ab","cd", split(3)
     * gives first "ab","c" and second "d".
     */
    public KTextParagraph[] split(int offset) {
        KTextParagraph[] result = new KTextParagraph[2];
        result[0] = new KTextParagraph();
        result[1] = new KTextParagraph();

        // At or past the end, everything goes to the first part, and the second part has no runs.
        if (offset >= text.length()) {
            result[0].append(this);
            return result;
        }

        StyledText curRun = null;
        int runCount = runs.size();
        int index = 0;
        int len = 0;
        for (index = 0; index < runCount; index++) {
            curRun = runs.get(index);
            len += curRun.getText().length();
            if (len >= offset) {
                break;
            }
        }

        offset -= (len - curRun.getText().length());

        // Whole runs before the split are shared with this paragraph, not copied.
        for (int i = 0; i < index; i++) {
            result[0].appendRun(runs.get(i));
        }

        if (offset > 0) {
            result[0].appendRun(curRun.substring(0, offset));
        }

        if (offset < curRun.getText().length()) {
            result[1].appendRun(curRun.substring(offset, curRun.getText().length()));
        }

        for (int i = index + 1; i < runCount; i++) {
            result[1].appendRun(runs.get(i));
        }

        // A part left without runs gets an empty one, as happens when splitting at offset 0.
        if (result[0].runCount() == 0) {
            result[0].appendText("");
        }
        if (result[1].runCount() == 0) {
            result[1].appendText("");
        }

        return result;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The runs list and every run are copied, so edits to the clone do not reach this
        // paragraph's runs.
        KTextParagraph paragraph = (KTextParagraph) super.clone();
        paragraph.runs = new ArrayList<StyledText>(runs.size());

        for (StyledText run : runs) {
            paragraph.runs.add((StyledText) run.clone());
        }

        return paragraph;
    }

    /**
     * Splits, in place, the run containing the offset and returns the index of the first run at or
     * after it. With "ab","cd", splitAt(3) leaves "ab","c","d" and returns 2, while splitAt(2)
     * splits nothing and returns 1. The joined text is unchanged, so no refresh is needed.
     */
    public int splitAt(int startOffset) {

        int offset = startOffset;
        if (offset <= 0) {
            return 0;
        }

        if (offset >= text.length()) {
            return runs.size();
        }

        StyledText curRun = null;
        int runCount = runs.size();
        int index = 0;
        int len = 0;
        for (index = 0; index < runCount; index++) {
            curRun = runs.get(index);
            len += curRun.getText().length();
            if (len >= offset) {
                break;
            }
        }

        offset -= (len - curRun.getText().length());

        if (offset > 0 && offset < curRun.getText().length()) {
            StyledText leftRun = curRun.substring(0, offset);
            StyledText rightRun = curRun.substring(offset, curRun.getText().length());

            runs.set(index, leftRun);
            runs.add(index + 1, rightRun);
        }

        return index + 1;
    }

    /**
     * True as soon as any run has non-zero style flags.
     */
    public boolean hasFormatting() {
        if (runs == null)
            return false;
        int count = runs.size();
        for (int i = 0; i < count; i++) {
            int f = runs.get(i).getStyleFlags();
            if (f != 0)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder build = new StringBuilder();
        int runCount = runs.size();
        for (int i = 0; i < runCount; i++) {
            StyledText run = runs.get(i);
            build.append(run.toString());
        }
        return build.toString();
    }
}
