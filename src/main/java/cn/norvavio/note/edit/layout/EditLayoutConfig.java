/*
 * Holds editor layout metrics and lazily built, theme-coloured icons in static fields shared by
 * all callers. init stores the context and clears the cached icons so they are rebuilt with the
 * current theme. loadContentMargins sets the content rectangle and indent sizes that every width
 * and indent helper reads. Until it runs, contentBounds is (0, 1000, 0, 0), so content left and
 * width read 0 and top reads 1000.
 */
package cn.norvavio.note.edit.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.Environment2;

public class EditLayoutConfig {
    private static Context context;
    private static String placeholder;
    private static int bulletLeftPadding;
    private static int checkboxSize;
    private static Rect contentBounds = new Rect(0, 1000, 0, 0);
    private static Drawable checkedIcon;
    private static Drawable uncheckedIcon;
    private static Drawable remindOpenIcon;
    private static Drawable remindClosedIcon;
    private static Drawable pictureDefaultIcon;
    private static Drawable bulletIcon;
    private static int leftPadding;
    /**
     * Caret radius cache; 0 means it has not been read yet.
     */
    private static int radiusCache;

    public interface ItemStyle {

        public int getLineStart();

        public int getIndentLevel();

        public boolean isChecked();

        public boolean isCheckable();

        public boolean isHighlighted();

        public boolean isBulleted();

        public boolean isCollapsed();
        
        public int getDepth();
    }

    /**
     * Returns the width left of the content after the type's indent. Example: width 984 with a
     * type 3 indent of 36 leaves 948.
     */
    public static final int measureTrailingWidth(int type,  String text, Paint paint) {
        final int indent = measureIndentForType(type, text, paint);
        return getContentWidth() - indent;
    }

    /**
     * Returns the x where the paragraph text starts, content left plus the indent, for example 48
     * + 36 = 84.
     */
    public static final int measureLeadingWidth(int type,  String text, Paint paint) {
        return getContentLeft() + measureIndentForType(type, text, paint);
    }

    /**
     * Type ids 0 to 2 and unknown types get no indent. 3 adds the checkbox size, 4 the measured
     * width of text and 5 the bullet icon's width, each on top of leftPadding, with 4 and 5 also
     * adding the bullet padding. Type 4 rounds by adding 0.5 before truncating: 12 + 8 + 17.6
     * gives 37.6, which becomes 38.
     */
    private static final int measureIndentForType(int type,  String text, Paint paint) {
        int indent = 0;

        switch (type) {
            case 0:
            case 1:
            case 2: {
                indent = 0;
                break;
            }
            case 3: {
                indent = leftPadding + checkboxSize;
                break;
            }
            case 4: {
                indent = (int) (leftPadding + getBulletLeftPadding() + paint.measureText(text) + 0.5f);
                break;
            }
            case 5: {
                indent = leftPadding + getBulletLeftPadding() + getBulletWidth();
                break;
            }
            default:
                break;
        }

        return indent;
    }

    public static final Context getContext() {
        return context;
    }

    public static final String getPlaceholder() {
        return placeholder;
    }

    public static final int getContentLeft() {
        return contentBounds.left;
    }

    public static final int getContentTop() {
        return contentBounds.top;
    }

    public static final int getContentWidth() {
        return contentBounds.width();
    }

    public static int getCheckboxSize() {
        return checkboxSize;
    }

    public static int getBulletLeftPadding() {
        return bulletLeftPadding;
    }

    /**
     * Each icon getter builds its drawable once and keeps it until init clears it.
     */
    public static Drawable getCheckedIcon() {
        if (checkedIcon == null) {
            checkedIcon = ITheme.getDrawable(R.drawable.note_edit_render_check, ITheme.FillingColor.four);
        }

        return checkedIcon;
    }

    public static Drawable getRemindOpenIcon() {
        if (remindOpenIcon == null) {
            remindOpenIcon = ITheme.getDrawable(R.drawable.note_edit_remind_open, ITheme.TxtColor.one);
        }

        return remindOpenIcon;
    }

    public static Drawable getRemindClosedIcon() {
        if (remindClosedIcon == null) {
            remindClosedIcon = ITheme.getDrawable(R.drawable.note_edit_remind_closed, ITheme.TxtColor.one);
        }

        return remindClosedIcon;
    }

    public static Drawable getPictureIcon() {
        if (pictureDefaultIcon == null) {
            // Which default picture drawable is used depends on Environment2.isChinese() at the
            // first call.
            pictureDefaultIcon = ITheme.getDrawable(Environment2.isChinese() ? R.drawable.note_edit_picture_default : R.drawable.wpsnote_en, ITheme.FillingColor.ten);
        }

        return pictureDefaultIcon;
    }

    public static Drawable getUncheckedIcon() {
        if (uncheckedIcon == null) {
            uncheckedIcon = ITheme.getDrawable(R.drawable.note_edit_render_uncheck, ITheme.FillingColor.four);
        }

        return uncheckedIcon;
    }

    /**
     * Clears the cached icons so the next getters rebuild them with the theme then in effect;
     * clearing bulletIcon also affects getBulletWidth. radiusCache is not cleared.
     */
    public static final void init(Context ctx) {
        context = ctx;
        context.getResources().getDimensionPixelSize(R.dimen.note_edit_title_bar_height);
        placeholder = "";
        checkedIcon = null;
        uncheckedIcon = null;
        bulletIcon = null;
        remindOpenIcon = null;
        remindClosedIcon = null;
        pictureDefaultIcon = null;
    }

    /**
     * Fills the caller's Rect with the four share-logo margins; it reads context, so init must
     * have run first.
     */
    public static void loadShareLogoMargins(Rect margins) {
        Resources res = context.getResources();
        margins.set(
                res.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_left),
                res.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_top),
                res.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_right),
                res.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_bottom)
        );
    }

    /**
     * contentBounds becomes margin inset by the side padding and the top padding; shared picks the
     * share top padding. Example: margin (0, 0, 1080, 1920) with side 48 and top 32 gives left 48,
     * top 32, right 1032 and width 984, while bottom stays 1920.
     */
    public static final void loadContentMargins(Rect margin, boolean shared) {
        Resources res = context.getResources();
        final int marginLeftRight = res.getDimensionPixelSize(R.dimen.note_edit_content_padding_left_right);
        final int marginTop = res.getDimensionPixelSize(shared ? R.dimen.note_edit_share_content_padding_top : R.dimen.note_edit_content_padding_top);

        contentBounds.set(margin);
        contentBounds.top += marginTop;
        contentBounds.left += marginLeftRight;
        contentBounds.right -= marginLeftRight;

        checkboxSize = res.getDimensionPixelSize(R.dimen.note_edit_content_checkbox_size);
        bulletLeftPadding = res.getDimensionPixelSize(R.dimen.note_edit_content_bullet_left_padding);
        leftPadding = res.getDimensionPixelSize(R.dimen.note_edit_content_left_padding);
    }

    /**
     * Traces a circle of diameter size whose top-left quarter is a square corner. A line runs from
     * the corner to the top middle, a 270 degree clockwise arc goes from the top round to the left
     * middle, and close returns to the corner. size/2 uses integer division.
     */
    public static Path createBulletPath(int size) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(size/2, 0);
        path.arcTo(new RectF(0, 0, size, size), -90, 270);
        path.close();
        return path;
    }

    /**
     * Reads the bullet icon's intrinsic width, building the icon first if needed.
     */
    public static int getBulletWidth() {
        return getBulletIcon().getIntrinsicWidth();
    }

    public static Drawable getBulletIcon() {
        if (bulletIcon == null) {
            bulletIcon = ITheme.getDrawable(R.drawable.note_edit_bullet_icon, ITheme.TxtColor.one);
        }
        return bulletIcon;
    }

    public static int getLeftPadding() {
        return leftPadding;
    }

    /**
     * Read once and cached; a value of zero or less is read again on every call.
     */
    public static int getCaretRadius(){
        if(radiusCache <= 0){
            radiusCache = (int) (context.getResources().getDimension(R.dimen.note_edit_caret_cursor_drag_response_radius));
        }
        return radiusCache;
    }

    /**
     * The remind sizes are read from resources on every call; nothing is cached.
     */
    public static int getRemindBgHeight(){
        return context.getResources().getDimensionPixelSize(R.dimen.note_edit_content_remind_bg_height);
    }

    public static int getRemindTextPadding(){
        return context.getResources().getDimensionPixelSize(R.dimen.note_edit_content_remind_text_padding);
    }

    public static int getRemindPaddingBottom(){
        return context.getResources().getDimensionPixelSize(R.dimen.note_edit_content_remind_padding_bottom);
    }
}
