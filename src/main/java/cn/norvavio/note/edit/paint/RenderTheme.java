/*
 * Holds the text sizes and prebuilt paints the note editor draws with. The constructor runs
 * loadResources first to fill the size fields, then initPaints, which reads those sizes and theme
 * colors to build each paint. That order matters, and a subclass can change every size just by
 * overriding loadResources. Each text style has a normal paint and a gray paint of the same size,
 * picked by a boolean in its getter. Getters return the same paint objects each time, so callers
 * share them.
 */
package cn.norvavio.note.edit.paint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.ColorDarkener;
import cn.norvavio.note.edit.font.BodyFontSize;
import cn.norvavio.note.edit.font.HeadingFontSize;
import cn.norvavio.note.edit.font.SpacingFontSize;
import cn.norvavio.note.edit.font.TitleFontSize;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.Dimens;

public class RenderTheme {

    /* Text attributes */
    private TextPaint bodyPaint;
    private TextPaint bodyGrayPaint;
    private TextPaint titlePaint;
    private TextPaint titleGrayPaint;
    private TextPaint subtitlePaint;
    private TextPaint subtitleGrayPaint;
    /**
     * Reused by getFontMetrics; each call overwrites it with the body paint's metrics.
     */
    private Paint.FontMetrics fontMetrics;

    /* layout attributes */
    public int bodyTextSize;
    /**
     * Pixel sizes that loadResources sets before any paint is built. They are public so layout
     * code can read them, but changing them later does not resize paints that already exist.
     */
    public int titleTextSize;
    public int subtitleTextSize;
    public int paragraphSpacing;
    public int titleLineSpace;

    private Paint emptyPicturePaint;

    private Paint selectionPaint;

    /**
     * Its color is left unset here and is applied on every getRemindBgPaint call.
     */
    private Paint remindBgPaint;

    private TextPaint remindTextPaint;

    public int remindTextSize;

    /* Paint */
    private Paint emptyPictureFillPaint;

    public Paint getEmptyPictureFillPaint() {
        return emptyPictureFillPaint;
    }

    public RenderTheme(Context context) {
        loadResources(context);
        initPaints();
    }

    private void initPaints() {
        fontMetrics = new Paint.FontMetrics();

        bodyPaint = new TextPaint();
        bodyPaint.setColor(ITheme.getTxtColor(ColorRes.note_edit_default_text_color, ITheme.TxtColor.one));
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setTextSize(bodyTextSize);
        bodyPaint.setAntiAlias(true);

        bodyGrayPaint = new TextPaint();
        bodyGrayPaint.setColor(ITheme.getTxtColor(ColorRes.note_edit_title_text_gray_color, ITheme.TxtColor.one));
        bodyGrayPaint.setStyle(Paint.Style.FILL);
        bodyGrayPaint.setTextSize(bodyTextSize);
        bodyGrayPaint.setAntiAlias(true);

        titlePaint = new TextPaint();
        titlePaint.setColor(ITheme.getTxtColor(ColorRes.note_edit_title_text_color, ITheme.TxtColor.one));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setAntiAlias(true);

        titleGrayPaint = new TextPaint();
        titleGrayPaint.setColor(ITheme.getTxtColor(ColorRes.note_edit_title_text_gray_color, ITheme.TxtColor.one));
        titleGrayPaint.setStyle(Paint.Style.FILL);
        titleGrayPaint.setTextSize(titleTextSize);
        titleGrayPaint.setAntiAlias(true);

        subtitlePaint = new TextPaint();
        subtitlePaint.setColor(ITheme.getTxtColor(ColorRes.note_edit_title_text_color, ITheme.TxtColor.one));
        subtitlePaint.setStyle(Paint.Style.FILL);
        subtitlePaint.setTextSize(subtitleTextSize);
        subtitlePaint.setAntiAlias(true);

        subtitleGrayPaint = new TextPaint();
        subtitleGrayPaint.setColor(ITheme.getTxtColor(ColorRes.note_edit_title_text_gray_color, ITheme.TxtColor.one));
        subtitleGrayPaint.setStyle(Paint.Style.FILL);
        subtitleGrayPaint.setTextSize(subtitleTextSize);
        subtitleGrayPaint.setAntiAlias(true);

        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);

        // The selection fill is the handler color at alpha 128 of 255, about half opaque, with its
        // RGB kept.
        int selectionHandlerColor = ITheme.getFillingColor(ColorRes.note_edit_selection_handler_color, ITheme.FillingColor.eleven);
        int selectionColor = Color.argb(128, Color.red(selectionHandlerColor), Color.green(selectionHandlerColor), Color.blue(selectionHandlerColor));
        selectionPaint.setColor(selectionColor);

        emptyPicturePaint = new Paint();
        emptyPicturePaint.setStyle(Paint.Style.FILL);
        emptyPicturePaint.setColor(ITheme.getFillingColor(ColorRes.note_edit_empty_picture_bg_color, ITheme.FillingColor.five));

        // Built like emptyPicturePaint with the same color, but as a separate object, so changes
        // to one do not affect the other.
        emptyPictureFillPaint = new Paint();
        emptyPictureFillPaint.setStyle(Paint.Style.FILL);
        emptyPictureFillPaint.setColor(ITheme.getFillingColor(ColorRes.note_edit_empty_picture_bg_color, ITheme.FillingColor.five));

        remindBgPaint = new TextPaint();
        remindBgPaint.setStyle(Paint.Style.FILL);

        remindTextPaint = new TextPaint();
        remindTextPaint.setColor(ITheme.getTxtColor(ColorRes.note_edit_remind_text_color, ITheme.TxtColor.one));
        remindTextPaint.setStyle(Paint.Style.FILL);
        remindTextPaint.setTextSize(remindTextSize);
        remindTextPaint.setAntiAlias(true);
    }

    public TextPaint getBodyPaint(boolean gray) {
        return gray ? bodyGrayPaint : bodyPaint;
    }

    public TextPaint getTitlePaint(boolean gray) {
        return gray ? titleGrayPaint : titlePaint;
    }

    public TextPaint getSubtitlePaint(boolean gray) {
        return gray ? subtitleGrayPaint : subtitlePaint;
    }

    /**
     * Refreshes and returns the shared metrics object from the body paint only. A caller that
     * keeps it sees it change on the next call.
     */
    public Paint.FontMetrics getFontMetrics() {
        bodyPaint.getFontMetrics(fontMetrics);
        return fontMetrics;
    }

    public Paint getEmptyPicturePaint() {
        return emptyPicturePaint;
    }

    /**
     * Protected so subclasses can choose where sizes come from. It runs from the constructor
     * before initPaints and before subclass field initializers. Text and spacing sizes come from
     * the saved font-size preferences; the remind size and title line space come from dimension
     * resources.
     */
    protected void loadResources(Context context) {
        bodyTextSize = BodyFontSize.loadFromPreferences().getPixelSize(context);
        titleTextSize = TitleFontSize.loadFromPreferences().getPixelSize(context);
        subtitleTextSize = HeadingFontSize.loadFromPreferences().getPixelSize(context);
        remindTextSize = context.getResources().getDimensionPixelSize(Dimens.note_edit_content_remind_text_size);
        paragraphSpacing = SpacingFontSize.loadFromPreferences().getPixelSize(context);
        titleLineSpace = context.getResources().getDimensionPixelSize(Dimens.note_edit_title_line_space);
    }

    public Paint getSelectionPaint() {
        return selectionPaint;
    }

    /**
     * Sets the remind background color on the shared paint on each call, darkened through
     * ColorDarkener when highContrast is true. The same object is returned every time, so its
     * color is whatever the last call chose.
     */
    public Paint getRemindBgPaint(boolean highContrast) {
        int color = ITheme.getFillingColor(ColorRes.note_edit_remind_bg_color, ITheme.FillingColor.twelve);
        if (highContrast) {
            color = ColorDarkener.darken(color);
        }
        remindBgPaint.setColor(color);
        return remindBgPaint;
    }

    public TextPaint getRemindTextPaint() {
        return remindTextPaint;
    }
}
