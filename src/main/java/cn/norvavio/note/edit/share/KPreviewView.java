/*
 * Renders a scaled, scrollable preview of a note's item list as a single long page, and can export
 * that page as one image file. loadPreview must run first: it copies the static sharedPageList
 * into a cached layout and creates the margins, clip rect and gesture detector that drawing and
 * scrolling rely on. dispatchDraw draws the page background, bottom picture, shadow, visible items
 * and logo footer, and grows the render bounds as content is found. reapplyScroll draws the whole
 * page into one bitmap and, if that throws or cannot be saved, falls back to drawing screen-height
 * slices merged by ShareCache. The renderCancelled flag, set by cancelRender, stops both drawing
 * paths.
 */
package cn.norvavio.note.edit.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.NinePatchChunk;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.StringRes;
import cn.norvavio.note.edit.layout.CachedNoteItemList;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout.NoteItem;
import cn.norvavio.note.edit.layout.NoteItemList;
import cn.norvavio.note.edit.ui.EditScrollLayout;
import cn.norvavio.note.edit.ui.TextScrollBar;
import cn.norvavio.note.edit.ui.gesture.TouchGestureDetector;

import java.io.File;

/**
 * 手机长图
 */
public class KPreviewView extends EditScrollLayout {
    /**
     * Cached copy of sharedPageList made in loadPreview; every drawing and height method reads
     * items from it.
     */
    private CachedNoteItemList pageLayout;
    /**
     * Tiled page texture set up in loadPreview and stretched over the page rect before items are
     * drawn.
     */
    private Drawable pageBackground;
    private Paint logoTextPaint;
    private Paint logoLinePaint;
    private Drawable logoIconDrawable; // 加载Logo icon时 避免多次重复加载
    /**
     * Scratch metrics reused by each logo measurement, so no object is allocated per frame.
     */
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * Scratch rect shared by the logo code, which loads the logo margins into it, and drawShadow,
     * which writes the expanded shadow bounds into it; each user refills it before reading.
     */
    private Rect shadowPadding = new Rect();
    private PageMargins pageMargins;
    /**
     * Stays null until loadPreview succeeds, which makes dispatchDraw skip all preview drawing.
     */
    private Rect visibleClip;
    private TouchGestureDetector touchHelper;
    private ScaleScrollListener scrollListener;
    /**
     * Must be set before loadPreview, which returns false while it is null; cancelRender clears it
     * again.
     */
    public static NoteItemList sharedPageList;
    /**
     * Polled inside the drawing loops of drawPages and reapplyScroll so a long export can stop
     * early.
     */
    boolean renderCancelled = false;

    public KPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //禁用硬件加速
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE,null);
        }
    }

    /**
     * 图片高度
     */
    private int getBottomPicHeight(float pWidth) {
        // With no theme there is no bottom picture, so the page's bottom margin dimension is used
        // as the height.
        if (ITheme.hasNoTheme()) {
            return getResources().getDimensionPixelSize(Dimens.note_edit_share_preview_page_margin_bottom);
        }
        Drawable iconDrawable = ITheme.getThemeDrawable(ITheme.ThemeDrawable.bottompic);
        if (iconDrawable.getIntrinsicWidth() == 0) {
            return 0;
        }
        // Scales the picture to the given width while keeping its aspect ratio; for example, width
        // 1000 with a 500x100 drawable gives 1000 / 500 * 100 = 200.
        int bottomPicHeight = (int) (pWidth / (float) iconDrawable.getIntrinsicWidth()
                * iconDrawable.getIntrinsicHeight());
        return bottomPicHeight;
    }

    /**
     * 获取页面内容的高度（不包括logoFooter），不小于最小显示高度
     */
    private int getPageContentHeight(boolean includeHiddenItem) {
        // With includeHiddenItem the height is the sum of the heights of all items whose content
        // type is not 2, plus the first item's top offset; otherwise it is the last item's bottom.
        // Either result is raised to getMinContentHeight, so a short note still fills the visible
        // page.
        int pageContentHeight = 0;
        if (pageLayout.getCount() > 0) {
            if (includeHiddenItem) {
                for (int i = 0; i < pageLayout.getCount(); i++) {
                    NoteItem itemMetrics = pageLayout.getItemAt(i);
                    if (itemMetrics.getNote().getContent().getType() != 2) {
                        pageContentHeight += itemMetrics.getHeight2();
                    }
                    if (i == 0) { // 第一个itemTop跟页面的contentTop不相等
                        pageContentHeight += itemMetrics.getTop();
                    }
                }
            } else {
                // Relies on the items being laid out top to bottom, so the last item's bottom is
                // the content extent.
                pageContentHeight = pageLayout.getItemAt(pageLayout.getCount() - 1).getBottom();
            }
        }
        int minContentHeight = getMinContentHeight();
        if (pageContentHeight < minContentHeight) {
            return minContentHeight;
        }
        return pageContentHeight;
    }

    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas) {
        // Fills the whole canvas behind the scaled page, including the area left around it by the
        // preview scale.
        int color = ITheme.getColor(ColorRes.note_edit_share_background, ITheme.FillingColor.five);
        canvas.drawColor(color);
    }

    private void drawBottomPic(Canvas canvas, Rect rect) {
        Drawable iconDrawable = ITheme.getThemeDrawable(ITheme.ThemeDrawable.bottompic);
        if (iconDrawable == null || iconDrawable.getIntrinsicWidth() == 0) {
            return;
        }
        // Anchors the picture to the rect's bottom edge, at full rect width and aspect-scaled
        // height.
        int height = getBottomPicHeight(rect.width());
        iconDrawable.setBounds(rect.left, rect.bottom - height, rect.right, rect.bottom);
        iconDrawable.draw(canvas);
    }

    /**
     * Draws the items that fall inside pageRect onto a canvas whose origin is the top-left of
     * pageRect, so a slice bitmap can hold any vertical band of the page. When calculateScaleRate
     * is true, items of content type 2 are skipped and every later item is shifted up by the total
     * height skipped so far.
     */
    private void drawPages(Canvas canvas, Rect pageRect, boolean drawLogo, boolean needDrawPic,
                           boolean calculateScaleRate) {
        int clipLeft = pageRect.left;
        int clipTop = pageRect.top;
        int clipBottom = pageRect.bottom;

        canvas.save();
        // Moves the band's top-left to the canvas origin; an item at page y 1500 in the band from
        // 1000 to 2000 lands at bitmap y 500.
        canvas.translate(-clipLeft, -clipTop);
        drawPageBackground(canvas, pageRect);

        int reduceHeight = 0;
        int itemCount = pageLayout.getCount();
        for (int i = 0; i < itemCount; i++) {
            if (renderCancelled) {
                // Returns while the canvas save is still open; callers must treat the canvas as
                // unusable after cancellation.
                return;
            }
            NoteItem itemMetrics = pageLayout.getItemAt(i);
            // 跳过隐藏的数据，并扣除其高度
            if (calculateScaleRate && itemMetrics.getNote().getContent().getType() == 2) {
                reduceHeight += itemMetrics.getHeight2();
                continue;
            }

            int bottom = itemMetrics.getTop() + itemMetrics.getHeight2() - reduceHeight;
            // itemBottom小于clipTop, 跳过, 不可跳出循环，因为可能itemBottom大于下一个itemTop
            if (bottom < clipTop) {
                continue;
            } else if (itemMetrics.getTop() - reduceHeight > clipBottom) {
                break; // itemTop大于clipBottom, 结束绘制
            }
            itemMetrics.drawWithOffset(canvas, 0, -reduceHeight);
        }
        // 简洁主题不绘制底图
        if (needDrawPic && !ITheme.hasNoTheme()) {
            drawBottomPic(canvas, pageRect);
        }
        if (drawLogo) {
            // The logo's flag comes from calculateScaleRate, so the logo is placed with the same
            // height rule as the items above it.
            drawLogo(canvas, calculateScaleRate);
        }
        canvas.restore();
    }

    /**
     * 绘制Logo
     */
    private void drawLogo(Canvas c, boolean includeHiddenItem) {
        // The logo row sits directly under the content; its left end is chosen so the whole row is
        // centred in the view width.
        int logoTop = getPageContentHeight(includeHiddenItem);
        int sideLineLength = getResources().getDimensionPixelSize(Dimens.note_edit_share_logo_line_length);
        String logoStr = getResources().getString(StringRes.note_share_logo);

        Paint paint = getLogoPaint();
        Paint linePaint = getLogoLinePaint();
        linePaint.setStrokeWidth(2);
        float logoWidth = paint.measureText(logoStr);

        // 居中显示Logo
        /*   ——Drawable——Gap——TextLogo——           */
        /* sideLine1                  sideLine2     */
        EditLayoutConfig.loadShareLogoMargins(shadowPadding);

        paint.getFontMetrics(fontMetrics);
        int gapWidth = getResources().getDimensionPixelSize(Dimens.note_edit_share_logo_gap_width);
        Drawable logoDrawable = getLogoDrawable();
        int logoIconWidth = logoDrawable.getIntrinsicWidth();
        // Total row width: two side lines, left and right margins, text, gap and icon; for
        // example, a 1080 wide view with fixLen 600 starts the row at (1080 - 600) / 2 = 240.
        float fixLen = sideLineLength * 2 + shadowPadding.left + shadowPadding.right + logoWidth + gapWidth
                + logoIconWidth;
        float logoMidLine = (getWidth() - fixLen) / 2f;
        // logo文字总高度
        float textHeight = (fontMetrics.descent - fontMetrics.ascent);

        // Vertical centre of the text band, measured up from the bottom of the logo area: logo top
        // plus logo area height, minus the bottom margin, minus half the text height.
        float sideMidLine = logoTop + getLogoLayoutHeight() - shadowPadding.bottom - textHeight / 2f;

        // Draw LogoIcon Center
        float startX = logoMidLine;
        float endX = startX + sideLineLength;
        // 侧边线
        c.drawLine(startX, sideMidLine, endX, sideMidLine, linePaint);

        // Drawable
        startX = endX + shadowPadding.left;
        int drawableLeft = Math.round(startX);
        // Centres the icon on the side lines using its width as its height.
        int drawableTop = Math.round(sideMidLine - (logoIconWidth / 2));
        logoDrawable.setBounds(drawableLeft, drawableTop, drawableLeft + logoDrawable.getIntrinsicWidth(),
                drawableTop + logoDrawable.getIntrinsicHeight());
        logoDrawable.draw(c);

        startX += logoIconWidth + gapWidth;
        // text
        c.drawText(logoStr, startX, sideMidLine + textHeight / 4f, paint);
        startX += logoWidth + shadowPadding.right;

        endX = startX + sideLineLength;
        // 侧边线
        c.drawLine(startX, sideMidLine, endX, sideMidLine, linePaint);
    }

    private Path createPageClipPath(Rect rect) {
        // The radius comes from a dimension and is used for both corner axes, giving circular
        // corners.
        int cornerSize = getResources().getDimensionPixelSize(Dimens.note_edit_share_page_round_rect_radius);
        Path clip = new Path();
        RectF floatRect = new RectF(rect);
        clip.addRoundRect(floatRect, cornerSize, cornerSize, Path.Direction.CCW);
        return clip;
    }

    private void drawLogoFooter(Canvas c) {
        // Always uses the rule that adds item heights, which matches the height dispatchDraw and
        // reapplyScroll use for the page.
        drawLogo(c, true);
    }

    private void drawPageBackground(Canvas c, Rect r) {
        // Sets the bounds each time because the same drawable is shared by the preview and the
        // export page rects.
        pageBackground.setBounds(r);
        pageBackground.draw(c);
    }

    /**
     * 绘制白色页面阴影
     */
    private void drawShadow(Canvas c, Rect rect) {
        // Decodes the nine-patch on every call; its chunk supplies both the stretch data and the
        // padding by which the shadow reaches past the page.
        Bitmap b = BitmapFactory.decodeResource(getResources(), DrawableRes.note_edit_share_shadow);
        NinePatch ninePatch = new NinePatch(b, b.getNinePatchChunk(), null);
        NinePatchDrawable drawable = new NinePatchDrawable(ninePatch);
        NinePatchChunk chunk = NinePatchChunk.fromBytes(b.getNinePatchChunk());
        // Grows the page rect outward by the chunk padding so the shadow frames the page instead
        // of covering it.
        shadowPadding.set(rect);
        shadowPadding.left -= chunk.padding.left;
        shadowPadding.top -= chunk.padding.top;
        shadowPadding.right += chunk.padding.right;
        shadowPadding.bottom += chunk.padding.bottom;
        drawable.setBounds(shadowPadding);
        drawable.draw(c);
    }

    private void updateOrientation(int height, int width) {
        // Flags a page taller than 16:9; for example, 2000 tall by 1080 wide is about 1.85 and
        // counts as a big picture.
        layoutState.bigPicture = ((float) height / (float) width) > (float) (16 / 9f);
        ShareFeatures.analyze(layoutState, pageLayout);
    }

    /**
     * Filled by updateOrientation just before an export, from the page's aspect ratio and the item
     * list.
     */
    public ShareFeatures layoutState = new ShareFeatures();

    /**
     * 计算整体滚动高度
     */
    private int computeScrollRange(int position) {
        // position is the bottom of the last item dispatchDraw reached; header height, logo area
        // and bottom margin are added to it. The result is never less than the visible height plus
        // header height, so the page can always scroll past a short note.
        int contentHeight = position;
        if (pageLayout != null && pageLayout.getHeader() != null) {
            contentHeight += pageLayout.getHeader().getTotalHeight();
        }
        contentHeight += getLogoLayoutHeight() + pageMargins.bottom;
        int headerHeight = pageLayout.getHeaderHeight();
        return Math.max(getVisibleRect().getHeight() + headerHeight, contentHeight);
    }

    private int getLogoLayoutHeight() {
        EditLayoutConfig.loadShareLogoMargins(shadowPadding);
        getLogoPaint().getFontMetrics(fontMetrics);
        float textHeight = (fontMetrics.descent - fontMetrics.ascent);
        // Logo area height is text height plus the top and bottom logo margins.
        int logoHeight = (int) (textHeight + shadowPadding.top + shadowPadding.bottom);
        // 简洁主题不需要底图的高度
        if (!ITheme.hasNoTheme()) {
            int bottomPicHeight = getBottomPicHeight(getWidth());
            // PicHeight > logoHeight,需要实际滚动的距离
            logoHeight = bottomPicHeight > logoHeight ? bottomPicHeight : logoHeight;
        }
        return logoHeight;
    }

    private Drawable getLogoDrawable() {
        if (logoIconDrawable == null) {
            // Loaded once and reused; the tint is resolved only at first use.
            logoIconDrawable = ITheme.getDrawable(DrawableRes.note_edit_share_logo_icon, ITheme.FillingColor.ten);
        }
        return logoIconDrawable;
    }

    /**
     * 边线绘制相关Paint
     */
    private Paint getLogoLinePaint() {
        // Created lazily and kept; setting its colour once means a theme change after first use
        // keeps the old colour.
        if (logoLinePaint != null) {
            return logoLinePaint;
        }
        logoLinePaint = new Paint();
        logoLinePaint.setColor(ITheme.getColor(ColorRes.note_edit_share_logo_line_color, ITheme.FillingColor.ten));
        logoLinePaint.setAntiAlias(true);
        return logoLinePaint;
    }

    private Paint getLogoPaint() {
        if (logoTextPaint != null) {
            return logoTextPaint;
        }
        // Lazily built text paint whose size drives every logo text measurement.
        int textSize = getResources().getDimensionPixelSize(Dimens.note_edit_share_logo_text_size);
        logoTextPaint = new Paint();
        logoTextPaint.setColor(ITheme.getColor(ColorRes.note_edit_share_logo_text_color, ITheme.FillingColor.ten));
        logoTextPaint.setAntiAlias(true);
        logoTextPaint.setTextSize(textSize);
        return logoTextPaint;
    }

    /**
     * @return 获取最小显示高度（屏幕可用高度）
     */
    private int getMinContentHeight() {
        // The visible page height, the view height minus top and bottom page margins, less the
        // logo area.
        int height = getHeight() - pageMargins.top - pageMargins.bottom;
        return height - getLogoLayoutHeight();
    }

    private float getPreviewScaleValue() {
        int screenWidth = DisplayUtil.getScreenWidth(getContext());
        // Fraction of screen width left after the side margins; for example, a 1080 screen with 40
        // px margins on each side gives 1000 / 1080, about 0.926.
        return (float) (screenWidth - pageMargins.left - pageMargins.right) / (float) screenWidth;
    }

    private void updateLayoutBounds() {
        // Repeats the content-margin setup of loadPreview, then moves all items to the new content
        // top and redraws.
        int width = DisplayUtil.getScreenWidth(getContext())
                - getResources().getDimensionPixelSize(Dimens.note_edit_margin_leftright) * 2;
        EditLayoutConfig.loadContentMargins(new Rect(0, 0, width, DisplayUtil.getScreenHeight(getContext())), true);
        pageLayout.setItemsTop(EditLayoutConfig.getContentTop());
        invalidate();
    }

    public boolean loadPreview(String fileUrl) {
        // Takes focus so the view receives key and touch input as soon as it is shown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        EditLayoutConfig.init(AppBase.getInstance());
        int width = DisplayUtil.getScreenWidth(getContext())
                - getResources().getDimensionPixelSize(Dimens.note_edit_margin_leftright) * 2;
        EditLayoutConfig.loadContentMargins(new Rect(0, 0, width, DisplayUtil.getScreenHeight(getContext())), true);
        // Checked after the global layout config is set up but before any field is created, so a
        // false return leaves the view drawing nothing beyond its base class.
        if (KPreviewView.sharedPageList == null) {
            return false;
        }
        pageLayout = new CachedNoteItemList(KPreviewView.sharedPageList);
        touchHelper = new TouchGestureDetector(getContext(), gestureListener);
        visibleClip = new Rect();
        pageBackground = ITheme.getDrawable(DrawableRes.note_edit_background, ITheme.FillingColor.one);

        // The page texture repeats in both directions instead of stretching across the tall page.
        BitmapDrawable background = (BitmapDrawable) pageBackground;
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        pageMargins = new PageMargins();
        pageMargins.setMargins(
                getResources().getDimensionPixelSize(Dimens.note_edit_share_preview_page_margin_left),
                getResources().getDimensionPixelSize(Dimens.note_edit_share_preview_page_margin_top),
                getResources().getDimensionPixelSize(Dimens.note_edit_share_preview_page_margin_right),
                getResources().getDimensionPixelSize(Dimens.note_edit_share_preview_page_margin_bottom));

        // The scroll bar reads its scroll state through layoutCallback.
        TextScrollBar scrollBar = new TextScrollBar(this, layoutCallback);
        setTextScrollBar(scrollBar);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (visibleClip == null) {
            return;
        }
        canvas.save();
        // Drawn before scaling, so it covers the full view around the shrunken page.
        drawBackground(canvas);

        canvas.getClipBounds(visibleClip);
        final float previewScaleValue = getPreviewScaleValue();
        // Shrinks the page about the centre of the visible area, leaving a margin of background on
        // every side.
        canvas.scale(previewScaleValue, previewScaleValue, visibleClip.centerX(), visibleClip.centerY());

        // The page spans the full content plus the logo area, with items counted under the rule
        // that adds their heights.
        int pageContentHeight = getContentHeight() + getLogoLayoutHeight();
        int width = getWidth();

        Rect pageRect = new Rect(0, 0, width, pageContentHeight);
        Path clip = createPageClipPath(pageRect);

        canvas.save();
        // Clips only the background and bottom picture to rounded corners; the shadow and items
        // are drawn after the restore.
        canvas.clipPath(clip);
        drawPageBackground(canvas, pageRect);
        if (!ITheme.hasNoTheme()) {
            drawBottomPic(canvas, pageRect);
        }
        canvas.restore();

        drawShadow(canvas, pageRect);
        // Lower cutoff two view heights below the current scroll position, used by the item loop
        // below.
        final int top = relayoutIfKeyboardShown();

        // Re-read because the scale changed the clip in page coordinates; its top says whether the
        // page is scrolled away from its start.
        canvas.getClipBounds(visibleClip);
        if (scrollListener != null) {
            if (visibleClip.top > 0) {
                scrollListener.onLeaveTop();
            } else {
                scrollListener.onReachTop();
            }
        }

        // Running total of skipped content-type-2 heights, subtracted from each later item's
        // position.
        int hiddenTop = 0;
        int itemBottom = 0;
        int itemCount = pageLayout.getCount();
        for (int i = 0; i < itemCount; i++) {

            final NoteItem noteItem = pageLayout.getItemAt(i);
            if (noteItem.getNote().getContent().getType() == 2) {
                hiddenTop += noteItem.getHeight2();
                continue;
            }
            // itemBottom小于clipTop, 跳过, 不可跳出循环，因为可能itemBottom大于下一个itemTop
            itemBottom = noteItem.getTop() + noteItem.getHeight2() - hiddenTop;
            if (itemBottom < visibleClip.top) {
                continue;
            } else if (noteItem.getTop() - hiddenTop > visibleClip.bottom) {
                // An item below the clip ends the loop only once its bottom passes the cutoff;
                // before that, the loop keeps going so itemBottom keeps tracking the content end
                // for the scroll range.
                if (itemBottom > top) {
                    break;
                }
                continue;
            }
            noteItem.drawWithOffset(canvas, 0, -hiddenTop);
        }

        // The footer is drawn only when the content ends above the bottom of the visible clip.
        if (getContentHeight() < visibleClip.bottom) {
            drawLogoFooter(canvas);
        }


        // 计算滚动范围
        Rect renderRect = getRenderRect();
        // Render bounds only ever grow here: they extend when the measured range exceeds the
        // current height and are never shrunk.
        int scrollRange = computeScrollRange(itemBottom);
        if (renderRect.height() < scrollRange) {
            setRenderBounds(renderRect.left, renderRect.top, renderRect.right, scrollRange);
        }

        canvas.restore();
        // draw scroll bar after restore canvas
        TextScrollBar scrollBar = textScrollBar;
        if (scrollBar != null) {
            scrollBar.draw(canvas);
        }
    }

    protected int relayoutIfKeyboardShown() {
        // Returns the scroll position plus twice the view height.
        return getScrollY() + getHeight() * 2;
    }

    TouchGestureDetector.GestureCallback gestureListener = new TouchGestureDetector.GestureCallback() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch halts any running fling; returning false leaves the event to the
            // detector's other callbacks.
            stopFling();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly horizontal flings lose their vertical part: vx 1000 and vy 200 give a ratio
            // of 0.2, below 0.28, so vy becomes 0.
            if (velocityX != 0 && Math.abs(velocityY / velocityX) < 0.28F) {
                velocityY = 0;
            }
            // Velocities are negated because a finger moving down should move the content toward
            // its start.
            fling((int) -velocityX, (int) -velocityY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Same 0.28 ratio rule as onFling, so a mostly sideways drag does not scroll the page
            // vertically.
            if (distanceX != 0 && Math.abs(distanceY / distanceX) < 0.28F) {
                distanceY = 0f;
            }
            cancelLongPress();
            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onUp(MotionEvent e) {
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHelper != null) {
            // Every event is consumed, even when no detector exists yet because loadPreview has
            // not run.
            touchHelper.onTouchEvent(event);
        }
        return true;
    }

    /**
     * 获取整个预览内容高度
     */
    private int getContentHeight() {
        // Counts item heights, skipping content type 2 and clamping to the minimum visible page
        // height.
        return getPageContentHeight(true);
    }

    /**
     * 滚动条回调
     */
    EditLayoutConfig.ItemStyle layoutCallback = new EditLayoutConfig.ItemStyle() {
        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public boolean isBulleted() {
            // Reports whether the fling has finished.
            return isFlingFinished();
        }

        @Override
        public int getIndentLevel() {
            // Reports the visible height.
            return getVisibleRect().getHeight();
        }

        @Override
        public int getLineStart() {
            // scrollBar以renderBound高度为基准
            return getRenderRect().height();
        }

        @Override
        public boolean isHighlighted() {
            return false;
        }

        @Override
        public boolean isCollapsed() {
            // Reports whether a scroll is in progress.
            return isScrolling();
        }

        @Override
        public int getDepth() {
            // Reports the current vertical scroll offset.
            return getScrollY();
        }
    };

    public Paint getPreviewBorderPaint() {
        if (previewBorderPaint == null) {
            this.previewBorderPaint = new Paint();
            // Stroke width 0 is Android's hairline: one pixel wide at any scale.
            this.previewBorderPaint.setStrokeWidth(0f);
            int color = ITheme.getColor(ColorRes.note_edit_share_border_color, ITheme.FillingColor.three);
            this.previewBorderPaint.setColor(color);
            this.previewBorderPaint.setStyle(Paint.Style.STROKE);
        }
        return previewBorderPaint;
    }

    public Paint getPreviewPagePaint() {
        if (previewPagePaint == null) {
            this.previewPagePaint = new Paint();
            this.previewPagePaint.setStyle(Paint.Style.FILL);
            Bitmap b = BitmapFactory.decodeResource(getResources(), DrawableRes.note_edit_background);
            // Fills with the page texture decoded once and tiled in both directions.
            BitmapShader bitmapShader = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            this.previewPagePaint.setShader(bitmapShader);
        }
        return previewPagePaint;
    }

    /**
     * Returns the cached export when its file still exists; otherwise it tries one full-size
     * bitmap and falls back to slices. Error codes: 0 success, 1 cache directory failure, 2 render
     * failure, 3 cancelled. Cancellation during the single-bitmap pass returns null instead of a
     * result object.
     */
    public RenderResult reapplyScroll() {
        if (cachedFile != null && cachedFile.exists()) {
            return new RenderResult(cachedFile, 0);
        }

        int scrollContentWidth = getWidth();

        int pageContentHeight = getContentHeight() + getLogoLayoutHeight();
        // Computes the big-picture flag and features from the final page size before anything is
        // drawn.
        updateOrientation(pageContentHeight, scrollContentWidth);

        ShareCache shareCache = new ShareCache(AppBase.getInstance());
        // Clears earlier screenshots and slices so merge output starts from an empty cache.
        shareCache.clear();

        Rect pageRect = new Rect(0, 0, scrollContentWidth, pageContentHeight);
        Bitmap bitmap = null;

        try {
            bitmap = Bitmap
                    .createBitmap(scrollContentWidth, pageContentHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Rect pageContentRect = new Rect(0, 0, scrollContentWidth, pageContentHeight);
            // Items are drawn without logo or bottom picture here; both are added right after,
            // covering the whole page.
            drawPages(c, pageContentRect, false, false, true);
            if (!ITheme.hasNoTheme()) {
                drawBottomPic(c, pageRect);
            }
            drawLogoFooter(c);

            File newFile = shareCache.newScreenshotFile(false);

            if (renderCancelled) {
                return null;
            }


            // A false save falls through to the sliced path, as does any Throwable thrown while
            // drawing, including out-of-memory errors for a very tall bitmap.
            if (shareCache.saveJpeg(bitmap, newFile)) {
                cachedFile = newFile;
                return new RenderResult(cachedFile, 0);
            }
        } catch (Throwable ignore1) {
            // 失败时改为分段绘制
        }

        try {
            Rect pageContentRect = new Rect();
            int scrollHeight = getHeight();
            int contentRawHeight = pageLayout.getItemAt(pageLayout.getCount() - 1).getBottom();
            // Number of screen-height slices, rounded up: 2500 px of content with a 1000 px view
            // gives ceil(2.5) = 3.
            final double times = Math.ceil((float) contentRawHeight / scrollHeight);
            pageContentHeight = contentRawHeight + getLogoLayoutHeight();

            // Half-size target bitmap handed to mergeCachedImages along with the slices.
            bitmap = Bitmap
                    .createBitmap(scrollContentWidth / 2, pageContentHeight / 2,
                            Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas();
            for (int i = 0, prevBottom = 0; i < times; i++) {
                if (renderCancelled) {
                    return new RenderResult(null, 3);
                }
                pageContentRect.set(0, prevBottom, scrollContentWidth, prevBottom + scrollHeight);
                // 计算边界偏移
                if (i == times - 1 && pageContentRect.bottom > contentRawHeight) {
                    pageContentRect.bottom = pageContentHeight;
                }
                Bitmap sliceBitmap = Bitmap
                        .createBitmap(scrollContentWidth, pageContentRect.height(),
                                Bitmap.Config.ARGB_8888);
                c.setBitmap(sliceBitmap);
                // Only the last slice draws the logo and bottom picture; hidden-item shifting is
                // off, so items keep their laid-out positions.
                drawPages(c, pageContentRect, i == times - 1, i == times - 1, false);
                shareCache.addSlice(sliceBitmap);
                // Detaches the slice so the reused canvas holds no reference to it once it is in
                // the cache.
                c.setBitmap(null);
                prevBottom += scrollHeight;
            }
            if (renderCancelled) {
                return new RenderResult(null, 3);
            }
            cachedFile = shareCache.mergeCachedImages(scrollContentWidth, bitmap);
            return new RenderResult(cachedFile, 0);
        } catch (ShareCache.DirCreateFailException e) {
            // Each failure path empties the cache so partial slices do not remain on disk.
            shareCache.clear();
            e.printStackTrace();
            return new RenderResult(null, 1);
        } catch (Throwable e2) {
            shareCache.clear();
            e2.printStackTrace();
            return new RenderResult(null, 2);
        }
    }

    class RenderResult {
        public RenderResult(File file, int errorCode) {
            this.file = file;
            this.errorCode = errorCode;
        }

        File file;
        int errorCode; // 0 succeed, 1 dir create fail, 2 render fail,
        // 3 cancelled
    }

    /**
     * Reused by reapplyScroll until cancelRender drops it or its file is deleted.
     */
    File cachedFile = null;

    public boolean hasRenderedFile() {
        return cachedFile != null;
    }

    public static class PageMargins {
        int left;
        int top;
        int right;
        int bottom;

        void setMargins(int l, int t, int r, int b) {
            this.left = l;
            this.top = t;
            this.right = r;
            this.bottom = b;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Visible bounds follow every layout, while render bounds are only seeded when empty, so
        // the height grown in dispatchDraw survives relayouts.
        setVisibleBounds(l, t, r, b);
        if (getRenderRect().isEmpty()) {
            setRenderBounds(0, 0, getWidth(), getHeight());
        }
    }

    public void cancelRender() {
        // Also drops the cached file and the shared list, so the next loadPreview returns false
        // until a new list is set.
        renderCancelled = true;
        cachedFile = null;
        KPreviewView.sharedPageList = null;
    }

    public void resumeRender() {
        renderCancelled = false;
        // Clears the flag and re-lays out the items against the current screen size.
        updateLayoutBounds();
    }

    public void setScaleScrollListener(ScaleScrollListener scaleScrollListener) {
        this.scrollListener = scaleScrollListener;
    }

    Paint previewBorderPaint;
    // 用于填充预览图的背景
    Paint previewPagePaint;

    public interface ScaleScrollListener {
        void onReachTop();

        void onLeaveTop();
    }
}
