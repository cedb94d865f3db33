/*
 * Turns a paragraph's text runs into a SpannableString with strikethrough, underline and bold or
 * italic spans. It walks the runs in order and advances a character offset by each run's length. A
 * checked task paragraph also gets one strikethrough over its whole text.
 */
package cn.norvavio.note.edit.layout;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import cn.norvavio.note.core.KTextParagraph;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.ParagraphProperty;
import cn.norvavio.note.core.StyledText;
import cn.norvavio.note.core.TaskType;

public class TextSpanRenderer {

    public static final CharSequence buildStyledText(ParagraphProperty property, ParagraphContent content) {
        KTextParagraph block = content.getTextParagraph();
        // With no text paragraph, an empty string is returned.
        if (block == null) {
            return "";
        }

        String text = block.getText();
        SpannableString span = new SpannableString(text);

        // index marks where the current run starts, and the runs are expected to follow one
        // another through the text. Example: runs "ab" bold, "cde" plain and "f" italic give bold
        // at 0..2 and italic at 5..6; the plain run only advances index.
        int index = 0;
        final int runCount = content.getTextParagraph().runCount();
        for (int i = 0; i < runCount; ++i) {
            final StyledText run = content.getRun(i);
            if (hasAnyStyle(run)) {
                applySpans(run, span, index);
            }
            index += run.getText().length();
        }

        // Paragraph type 3 with a checked task: strike through the whole text
        if (property.getTypeId() == 3) {
            // Type id 3 is cast to TaskType, so that id must always carry a TaskType.
            final TaskType type = (TaskType) property.getType();
            if (type.isChecked()) {
                span.setSpan(new StrikethroughSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return span;
    }

    private static void applySpans(StyledText run, SpannableString span, int index) {
        if (run.isStrike()) {
            span.setSpan(new StrikethroughSpan(), index, index + run.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (run.isUnderline()) {
            span.setSpan(new UnderlineSpan(), index, index + run.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Bold and italic merge into one StyleSpan, BOLD_ITALIC when both are set; a run with
        // neither gets no style span.
        int style = 0;
        if (run.isBold()) {
            style |= run.isItalic() ?  Typeface.BOLD_ITALIC : Typeface.BOLD;
        } else {
            style |= run.isItalic() ?  Typeface.ITALIC : Typeface.NORMAL;
        }
        if (style != Typeface.NORMAL) {
            span.setSpan(new StyleSpan(style), index, index + run.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static boolean hasAnyStyle(StyledText text) {
        return text.isBold() || text.isItalic() || text.isStrike() || text.isUnderline();
    }
}
