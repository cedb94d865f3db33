/*
 * Lays out and draws the picture of an image paragraph. The constructor resolves the image file
 * against the document base directory and computes bounds that fit the content width. Drawing uses
 * a cached bitmap when there is one. Otherwise it paints a placeholder and asks the image loader
 * for the file; when the load finishes, the owner and bounds go to the rect-invalidate callback. A
 * selection overlay is painted over the bounds when the paragraph lies inside the selection.
 */
package cn.norvavio.note.edit.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cn.norvavio.note.core.ImageInfo;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.paint.RenderTheme;
import cn.norvavio.note.edit.util.BitmapCache;
import cn.norvavio.note.edit.util.ImageLoader;
import cn.norvavio.note.edit.util.RectInvalidateNotifier;

import java.io.File;

public class ImageItem {

    Rect bounds;
    KParagraph note;
    RenderTheme styles;
    File file;
    NoteItem owner;
    /**
     * Obtained once, at construction. If it is null, a finished load asks for no redraw.
     */
    private RectInvalidateNotifier.RectInvalidateCallback loader;

    ImageItem(NoteItem owner, KParagraph note, RenderTheme styles) {
        this.owner = owner;
        this.note = note;
        this.styles = styles;
        this.loader = RectInvalidateNotifier.getCallback();
        computeBounds();
    }

    private void drawPlaceholder(Canvas canvas, Rect bounds) {
        canvas.drawRect(bounds, styles.getEmptyPicturePaint());
        canvas.save();
        canvas.clipRect(bounds);
        Drawable bmp = EditLayoutConfig.getPictureIcon();
        int x = bounds.left + (bounds.width() - bmp.getIntrinsicWidth()) / 2;
        int y = bounds.top + (bounds.height() - bmp.getIntrinsicHeight()) / 2;
        bmp.setBounds(x, y, x + bmp.getIntrinsicWidth(), y + bmp.getIntrinsicHeight());
        bmp.draw(canvas);
        canvas.restore();
    }

    private void computeBounds() {
        ImageInfo info = note.content.getPicture();
        file = new File(note.document.getBaseDir(), info.getPath());
        Rect frame = new Rect(0, 0, info.getWidth(), info.getHeight());
        // A wider image is scaled down to exactly the content width and keeps its aspect ratio.
        // For example, 2000x1000 with content width 1000 gives ratio 2.0 and a 1000x500 frame
        // starting at the content left.
        if (frame.width() > EditLayoutConfig.getContentWidth()) {
            float ratio = frame.width() / (float) EditLayoutConfig.getContentWidth();
            int height = (int) (frame.height() / ratio);
            frame.left = EditLayoutConfig.getContentLeft();
            frame.right = frame.left + EditLayoutConfig.getContentWidth();
            frame.bottom = frame.top + height;
        } else {
            // A narrower image keeps its size and is centred horizontally. For example, width 600
            // in content width 1000 gives an offset of 200 plus the content left.
            int left = (EditLayoutConfig.getContentWidth() - frame.width()) / 2;
            left += EditLayoutConfig.getContentLeft();
            frame.offset(left, 0);
        }
        this.bounds = frame;
    }

    /**
     * Highlighted only when something is selected and the range from selection end to cursor
     * covers this paragraph's image. In the same paragraph, this means crossing span index 1.
     */
    private boolean shouldHighlight() {
        NoteEditor selection = note.document.getSelection();
        if (selection.selectsNothing()) {
            return false;
        }
        NoteEditor.TextPosition pos1 = selection.getSelectionEnd();
        NoteEditor.TextPosition pos2 = selection.getCursor();
        int index = note.document.getParagraphs().indexOf(note);
        // Any other paragraph is highlighted when it comes after the selection end's paragraph and
        // no later than the cursor's. For example, selection end in paragraph 2 and cursor in
        // paragraph 5 covers paragraphs 3 to 5.
        if (index == pos1.getParaIndex()) {
            if (pos1.getSpanIndex() < 1 && pos2.getSpanIndex() >= 1) {
                return true;
            }
        } else if (index > pos1.getParaIndex() && index <= pos2.getParaIndex()) {
            return true;
        }
        return false;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public void draw(Canvas canvas, boolean usePosition) {
        try {
            Bitmap bitmap = getCachedBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, bounds, null);
            } else {
                drawPlaceholder(canvas, bounds);
                // The placeholder is shown for this frame. The loader receives the path, the
                // bounds and the document id, and onLoaded only asks for the owner's bounds to be
                // redrawn.
                ImageLoader.getInstance().loadImage(getPath(), bounds, note.document.getInfo().getId())
                        .request(new ImageLoader.LoadCallback() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onLoaded(Object result) {
                                if (loader != null) {
                                    loader.onRectInvalidate(owner, bounds);
                                }
                            }

                            @Override
                            public void onError(Exception error) {
                            }
                        });
            }
            // The overlay is skipped when the item is drawn at an offset position, and when the
            // selection reports that it was modified.
            if (!usePosition && shouldHighlight() && !note.document.getSelection().isModified()) {
                canvas.drawRect(bounds, styles.getSelectionPaint());
            }
        } catch (Exception e) {
        }
    }

    public int getHeight() {
        return bounds.height();
    }

    public Rect getBounds() {
        return bounds;
    }
    
    /**
     * Looks up a bitmap at the exact bounds size. On a miss, it asks the cache to build one only
     * when the owner's style is bulleted and not checked, then reads the cache again. Any
     * exception returns null, which makes draw fall back to the placeholder.
     */
    public Bitmap getCachedBitmap() {
        try {
            String path = getPath();
            Bitmap bitmap = BitmapCache.getInstance().getBitmap(path, bounds.width(), bounds.height());
            if (bitmap == null) {
                EditLayoutConfig.ItemStyle style = owner.context;
                boolean hasList = style.isBulleted() && !style.isChecked();
                if (hasList && BitmapCache.getInstance()
                            .cacheBitmap(path, bounds.width(), bounds.height())) {
                    bitmap = BitmapCache.getInstance().getBitmap(path, bounds.width(), bounds.height());
                }            }
            return bitmap;
        } catch (Exception e1) {
        }
        return null;
    }
}
