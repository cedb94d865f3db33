/*
 * Item for a container first paragraph. It renders with the title paint and, when the paragraph
 * has no text, draws placeholder text over it. Its height adds the title line space in place of
 * paragraph spacing.
 */
package cn.norvavio.note.edit.layout;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.paint.RenderTheme;

public class PlaceholderItem extends NoteItem {
    StaticLayout placeholderLayout;

    public PlaceholderItem(KParagraph note, EditLayoutConfig.ItemStyle context, RenderTheme styles) {
        super(note, context, styles);
    }

    private StaticLayout getPlaceholderLayout() {
        if (placeholderLayout == null) {
            String placeholder = EditLayoutConfig.getPlaceholder();
            int type = note.getProperty().getTypeId();
            TextPaint paint = styles.getTitlePaint(true);
            int width = EditLayoutConfig.measureTrailingWidth(type, getPrefix(), paint);
            // Built once from the configured placeholder, using the title paint with flag true and
            // the same width rule as the text layout.
            placeholderLayout = new StaticLayout(placeholder, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, styles.paragraphSpacing, false);
        }
        return placeholderLayout;
    }

    @Override
    public void draw2(Canvas canvas) {
        super.draw2(canvas);
        boolean isEmpty = note.getText() == null || note.getText().length() == 0;
        if (!isEmpty) {
            return;
        }
        NoteEditor selection = note.document.getSelection();
        // The placeholder is hidden when the selection end is in paragraph 0 and the context
        // reports a highlight.
        boolean focused = selection.getSelectionEnd().getParaIndex() == 0;
        if (focused && context.isHighlighted()) {
            return;
        }
        canvas.save();
        canvas.translate(left, top);
        getPlaceholderLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    public int getHeight2() {
        return getLayout().getHeight() + styles.titleLineSpace;
    }

    @Override
    protected TextPaint getTextPaint() {
        return styles.getTitlePaint(false);
    }

    public int getTitleHeight() {
        // Adds half the title line space: layout 60 with line space 20 gives 70, against 80 from
        // getHeight2.
        return getLayout().getHeight() + styles.titleLineSpace / 2;
    }
}
