/*
 * An ImageView that hands zoom, pan, tap and long-press handling to a PhotoViewAttacher from the
 * photoview library. Nearly every method forwards to the attacher. The view itself is fixed to
 * MATRIX scaling, and requested scale types go to the attacher. setSmartMaxScale sets the
 * double-tap and maximum zoom from the aspect ratios of the image and the view.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoView extends ImageView {

    private final PhotoViewAttacher attacher;

    /**
     * The ImageView constructor can call the overridden setScaleType before the attacher field is
     * assigned. The value is held here and applied once the attacher exists.
     */
    private ScaleType pendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        // Calling super skips the override and sets MATRIX on the view itself, which the
        // attacher's transforms use.
        super.setScaleType(ScaleType.MATRIX);
        attacher = new PhotoViewAttacher(this);

        if (null != pendingScaleType) {
            setScaleType(pendingScaleType);
            pendingScaleType = null;
        }
    }

    public boolean hasImageView() {
        return attacher.getImageView() != null;
    }

    public RectF getDisplayRect() {
        return attacher.getDisplayRect();
    }

    public Matrix getImageViewMatrix() {
        return attacher.getDisplayMatrix();
    }

    public float getMaxScale() {
        return attacher.getMaxScale();
    }

    public float getMidScale() {
        return attacher.getMidScale();
    }

    public float getMinScale() {
        return attacher.getMinScale();
    }

    public float getScale() {
        return attacher.getScale();
    }

    @Override
    public ScaleType getScaleType() {
        return attacher.getScaleType();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The attacher is cleaned up before the view finishes detaching.
        attacher.cleanup();
        super.onDetachedFromWindow();
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        attacher.setAllowParentInterceptOnEdge(allow);
    }

    public void setDoubleTapScale(float doubleTapScale) {
        // The double-tap scale is applied as the attacher's medium scale.
        attacher.setMediumScale(doubleTapScale);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Update attacher
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageResource(int resource) {
        super.setImageResource(resource);
        // Update attacher
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // Update attacher
        if (attacher != null) {
            attacher.update();
        }
    }

    public void setMaxScale(float maxScale) {
        attacher.setMaxScale(maxScale);
    }

    public void setMidScale(float midScale) {
        attacher.setMidScale(midScale);
    }

    public void setMinScale(float minScale) {
        attacher.setMinScale(minScale);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener goes to the attacher, not to the View, so the view's own long-click
        // listener stays unset.
        attacher.setOnLongClickListener(l);
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        attacher.setOnMatrixChangeListener(listener);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Null only while the superclass constructor runs. The value is stored and applied at the
        // end of the constructor.
        if (attacher != null) {
            attacher.setScaleType(scaleType);
        } else {
            pendingScaleType = scaleType;
        }
    }

    /**
     * Allows you to enable/disable the zoom functionality on the ImageView.
     *
     * @param zoomable Whether the zoom functionality is enabled.
     */
    public void setZoomable(boolean zoomable) {
        attacher.setZoomable(zoomable);
    }

    /**
     * 根据图片的宽高比和控件宽高比设置最大放大倍数
     */
    public void setSmartMaxScale(Bitmap bitmap) {
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is 0, and the scales are left unchanged.
        if (w == 0 || h == 0)
        {
            return;
        }
        float iw = bitmap.getWidth();
        float ih = bitmap.getHeight();
        // 缩放比
        float maxScale;
        // 默认缩放
        float defaultScale;
        // Example: a 1000x2000 view and a 4000x2000 bitmap give 0.5 > 2, which is false. The else
        // branch then gives defaultScale (2000*2)/1000 = 4 and maxScale 4000/1000 = 4.
        if (w / (float) h > iw / ih) {
            defaultScale = (w * ih / iw) / (float) h;
            maxScale = ih / (float) h;
        } else {
            defaultScale = (h * iw / ih) / (float) w;
            maxScale = iw / (float) w;
        }
        // Example: a 1000x2000 view and a 1000x1800 bitmap give defaultScale about 1.11, raised to
        // 2, and maxScale 1. The maximum then becomes max(1, 2) = 2.
        defaultScale = (defaultScale < 2.0f) ? 2.0f
                : defaultScale;
        setDoubleTapScale(defaultScale);
        // The maximum zoom is never lower than the double-tap scale.
        setMaxScale(Math.max(maxScale, defaultScale));
    }
}
