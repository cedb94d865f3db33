/*
 * Provides the same paints as RenderTheme, but takes text sizes and paragraph spacing from each
 * font-size type's defaults instead of saved preferences. The remind size and title line space
 * still come from resources.
 */
package cn.norvavio.note.edit.paint;

import android.content.Context;

import cn.norvavio.note.edit.font.BodyFontSize;
import cn.norvavio.note.edit.font.HeadingFontSize;
import cn.norvavio.note.edit.font.SpacingFontSize;
import cn.norvavio.note.edit.font.TitleFontSize;
import cn.norvavio.note.res.Dimens;

public class ThemedEditPaints extends RenderTheme {

    public ThemedEditPaints(Context context) {
        super(context);
    }

    /**
     * Runs from the RenderTheme constructor before initPaints, so these defaults size every paint.
     */
    @Override
    protected void loadResources(Context context) {
        bodyTextSize = BodyFontSize.newDefault().getPixelSize(context);

        titleTextSize = TitleFontSize.newDefault().getPixelSize(context);

        subtitleTextSize = HeadingFontSize.newDefault().getPixelSize(context);

        remindTextSize = context.getResources().getDimensionPixelSize(Dimens.note_edit_content_remind_text_size);

        paragraphSpacing = SpacingFontSize.newDefault().getPixelSize(context);

        titleLineSpace = context.getResources().getDimensionPixelSize(Dimens.note_edit_title_line_space);
    }

}
