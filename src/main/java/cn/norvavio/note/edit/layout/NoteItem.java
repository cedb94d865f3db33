/*
 * Holds the layout for one paragraph and draws it. A text paragraph gets a StaticLayout whose
 * paint, left indent and width depend on the paragraph type. Image and audio paragraphs hand off
 * to an ImageItem or an AudioItemView, each created on first use. The list sets top through setTop
 * and chains getHeight2, which includes paragraph spacing, to place the next item. Drawing
 * translates the canvas to left and top for the content, then draws the list decoration (checkbox,
 * number or bullet) in untranslated coordinates.
 */
package cn.norvavio.note.edit.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.LayoutCache;
import cn.norvavio.note.core.OrderedListType;
import cn.norvavio.note.core.ParagraphType;
import cn.norvavio.note.core.TaskType;
import cn.norvavio.note.edit.paint.RenderTheme;

public class NoteItem implements LayoutCache {

    KParagraph note;
    protected EditLayoutConfig.ItemStyle context;
    /**
     * Set in getLayout when the type is a list type. drawContent draws decorations only when it is
     * true, so no decoration appears before the layout is built. Checked tasks also use a
     * different paint when it is set.
     */
    boolean rtl;
    StaticLayout layout;
    ImageItem image;
    /**
     * -1 means not yet positioned; hasTop tests for a non-negative value.
     */
    int top = -1;
    /**
     * Set by getLayout from the leading width for the type and prefix; it stays -1 until then.
     */
    int left = -1;
    AudioItemView footer;
    RenderTheme styles;

    public NoteItem(KParagraph note, EditLayoutConfig.ItemStyle context, RenderTheme styles) {
        this.note = note;
        this.context = context;
        this.styles = styles;
    }

    private void drawContent(Canvas canvas, boolean usePosition, float deltaY) {
        if (!rtl) {
            return;
        }
        int type = note.getProperty().getTypeId();
        if (type == 3) {
            // task checkbox
            Drawable icon = null;
            if (isChecked()) {
                icon = EditLayoutConfig.getCheckedIcon();
            } else {
                icon = EditLayoutConfig.getUncheckedIcon();
            }
            if (icon != null) {
                int checkboxTop = getTop();
                if (usePosition) {
                    checkboxTop += deltaY;
                }
                int size = EditLayoutConfig.getCheckboxSize();
                int checkboxBottom = checkboxTop + size;
                // The checkbox sits left of the text indent, and its right edge is left minus the
                // left padding.
                int checkboxLeft = (left - EditLayoutConfig.getCheckboxSize()) - EditLayoutConfig.getLeftPadding();
                int checkboxRight = checkboxLeft + size;
                icon.setBounds(new Rect(checkboxLeft, checkboxTop, checkboxRight, checkboxBottom));
                icon.draw(canvas);
            }
        } else if (type == 4) {
            // numbered list prefix
            Paint.FontMetrics metrics = styles.getFontMetrics();
            int listLeft = EditLayoutConfig.getContentLeft() + EditLayoutConfig.getBulletLeftPadding();
            // The baseline sits three quarters of the font height below the top. For example,
            // ascent -40 and descent 10 give a baseline 37 below the top.
            int listTop = (int) (getTop() + (metrics.descent - metrics.ascent) * 0.75f);
            if (usePosition) {
                listTop += deltaY;
            }
            canvas.drawText(getPrefix(), listLeft, listTop, styles.getBodyPaint(false));
        } else if (type == 5) {
            // bullet icon
            Paint.FontMetrics metrics = styles.getFontMetrics();
            int bulletLeft = EditLayoutConfig.getContentLeft() + EditLayoutConfig.getBulletLeftPadding();
            // Centres the bullet on the first line: half the line height (descent minus ascent
            // plus leading) minus half the bullet width.
            int bulletTop = (int) (getTop() + (metrics.descent - metrics.ascent + metrics.leading) * 0.5f - EditLayoutConfig.getBulletWidth() * 0.5f);
            if (usePosition) {
                bulletTop += deltaY;
            }
            Drawable bullet = EditLayoutConfig.getBulletIcon();
            bullet.setBounds(bulletLeft, bulletTop, bulletLeft + bullet.getIntrinsicWidth(), bulletTop + bullet.getIntrinsicHeight());
            bullet.draw(canvas);
        }
    }

    private void drawFrame(Canvas canvas) {
        drawContent(canvas, false, 0);
    }

    private boolean isChecked() {
        if (note.getProperty().getTypeId() != 3) {
            return false;
        }
        return ((TaskType) note.getProperty().getType()).isChecked();
    }

    /**
     * Each line except the last includes styles.paragraphSpacing below it, so the spacing is removed
     * for those lines. The last line is returned unchanged.
     */
    public int getLineHeight(int lineNumber) {
        StaticLayout layout = getLayout();
        int bottom = layout.getLineBottom(lineNumber);
        int top = layout.getLineTop(lineNumber);
        if (lineNumber == layout.getLineCount() - 1) {
            return bottom - top;
        }
        return bottom - top - styles.paragraphSpacing;
    }

    @Override
    public void release() {
        if (footer != null) {
            footer.release();
        }
    }

    public void draw2(Canvas canvas) {
        drawContents(canvas, false);
    }

    /**
     * The content moves by both offsets. The decorations get usePosition true, so their top moves
     * by translateY, but their x is not shifted by translateX.
     */
    public void drawWithOffset(Canvas canvas, float translateX, float translateY) {
        try {
            canvas.save();
            canvas.translate(left + translateX, top + translateY);
            if (layout != null) {
                layout.draw(canvas);
            }
            if (image != null) {
                image.draw(canvas, true);
            }
            if (footer != null) {
                footer.draw(canvas, true);
            }
            canvas.restore();
            drawContent(canvas, true, translateY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawContents(Canvas canvas, boolean usePosition) {
        try {
            canvas.save();
            canvas.translate(left, top);
            if (layout != null) {
                layout.draw(canvas);
            }
            if (image != null) {
                image.draw(canvas, usePosition);
            }
            if (footer != null) {
                footer.draw(canvas, usePosition);
            }
            canvas.restore();
            // Runs after restore, so the decorations are drawn in list coordinates with no offset
            // instead of from the translated content origin.
            drawFrame(canvas);
        } catch (Exception e) {
        }
    }

    public AudioItemView getFooter() {
        if (footer == null) {
            footer = new AudioItemView(note, styles);
        }
        return footer;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getBottom() {
        return getTop() + getHeight2();
    }

    public KParagraph getNote() {
        return note;
    }

    /**
     * Content type 1 measures the image, type 2 the audio footer, and any other type the text
     * layout; each builds its part on first call. Paragraph spacing is always added, so a 300-high
     * image with spacing 12 gives 312.
     */
    public int getHeight2() {
        int height = 0;
        int type = note.content.getType();
        if (type == 1) {
            height = getImage().getHeight();
        } else if (type == 2) {
            height = getFooter().getHeight();
        } else {
            height = getLayout().getHeight();
        }
        return height + styles.paragraphSpacing;
    }

    public int getLeft() {
        return left;
    }

    protected String getPrefix() {
        if (note.getProperty().getTypeId() == 4) {
            OrderedListType listType = (OrderedListType) note.getProperty().getType();
            // The ordered-list number followed by a dot, so 3 gives "3."; other types give the
            // empty string.
            return listType.getNumber() + ".";
        }
        return "";
    }

    protected TextPaint getTextPaint() {
        // A checked task takes the body paint before the title and subtitle checks run. Any type
        // other than 1 or 2 falls through to the same body paint.
        if (rtl && isChecked()) {
            return styles.getBodyPaint(true);
        }
        if (note.getProperty().getTypeId() == 1) {
            return styles.getTitlePaint(false);
        } else if (note.getProperty().getTypeId() == 2) {
            return styles.getSubtitlePaint(false);
        }
        return styles.getBodyPaint(true);
    }

    public ImageItem getImage() {
        if (image == null) {
            image = new ImageItem(this, note, styles);
        }
        return image;
    }

    public StaticLayout getLayout() {
        if (layout == null) {
            int type = note.getProperty().getTypeId();
            // rtl must be set before getTextPaint is called, because that method reads rtl to pick
            // the checked-task paint.
            rtl = ParagraphType.isListType(type);
            TextPaint paint = getTextPaint();
            String prefix = getPrefix();
            left = EditLayoutConfig.measureLeadingWidth(type, prefix, paint);
            CharSequence text = TextSpanRenderer.buildStyledText(note.getProperty(), note.content);
            int width = EditLayoutConfig.measureTrailingWidth(type, prefix, paint);
            // Built once and kept; nothing in this class clears it, so a new layout needs a new
            // item.
            layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, styles.paragraphSpacing, false);
        }
        return layout;
    }

    public int getTop() {
        return top;
    }

    public boolean hasTop() {
        return top >= 0;
    }

}
