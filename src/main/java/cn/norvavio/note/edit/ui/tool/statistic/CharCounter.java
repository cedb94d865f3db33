/*
 * Counts characters and words of a string once, at construction, by classifying each char with
 * CharUtil and keeping one tally per class. Runs of half-width chars are grouped into words, and
 * any other class ends the current run. The getters combine the tallies; line breaks are counted
 * but included in none of the results.
 */
package cn.norvavio.note.edit.ui.tool.statistic;

import cn.norvavio.note.edit.util.CharUtil;

public class CharCounter {

    private String text;

    /**
     * 不可见字符总数
     */
    private int invisibleCount;

    /**
     * 表情
     */
    private int emojiCount;

    /**
     * 英文，数字和符号合并到一个词来计算
     */
    private int wordCount;

    /**
     * 半角字符：英文，数字和符号
     */
    private int halfWidthCount;

    /**
     * 全角字符
     */
    private int fullWidthCount;

    /**
     * 换行
     */
    private int enterCount;

    public CharCounter(String text) {
        this.text = text;

        invisibleCount = 0;
        emojiCount = 0;
        wordCount = 0;
        halfWidthCount = 0;
        fullWidthCount = 0;
        enterCount = 0;

        countChars();
    }

    private void flushWord(StringBuilder buffer) {
        if (buffer != null && buffer.length() > 0) {
            wordCount++;
            buffer.setLength(0);
        }
    }

    private void appendChar(StringBuilder buffer, char c) {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(c);
    }

    /**
     * Null or empty text leaves every count at zero.
     */
    private void countChars() {
        if (text == null || text.length() == 0) {
            return;
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (CharUtil.classify(c)) {
            case Enter:
                enterCount++;
                flushWord(buffer);
                break;
            // Half-width chars collect in the buffer; the run counts as one word when a char of
            // another class or the end of the text flushes it.
            case HALF_WIDTH:
                halfWidthCount++;
                appendChar(buffer, c);
                break;
            case FULL_WIDTH:
                fullWidthCount++;
                flushWord(buffer);
                break;
            // The tally is halved with integer division after the loop, so an odd count rounds
            // down, e.g. 5 becomes 2.
            case Emoji:
                emojiCount++;
                flushWord(buffer);
                break;
            case Invisiable:
                invisibleCount++;
                flushWord(buffer);
                break;
            }
        }
        // Flushes the trailing run. For chars classified half, half, full, half: the full char
        // flushes the first two as one word and this flush counts the last, giving wordCount 2,
        // halfWidthCount 3 and fullWidthCount 1.
        flushWord(buffer);

        // emoji按2个字符计数，这里折半
        emojiCount /= 2;
    }

    /**
     * Adds the invisible chars to the visible total; line breaks are left out of both.
     */
    public int getTotalCharCount() {
        return halfWidthCount + fullWidthCount + emojiCount + invisibleCount;
    }

    public int getVisibleCharCount() {
        return halfWidthCount + fullWidthCount + emojiCount;
    }

    /**
     * Each full-width char and each emoji counts as a word on its own, so the example above gives
     * 2 + 1 + 0 = 3.
     */
    public int getWordCount() {
        return wordCount + fullWidthCount + emojiCount;
    }
}
