/*
 * Loading indicator that spins a bitmap about its own center. The bitmap is decoded on the first
 * draw and centered using the measured size at that moment. A main-looper Handler reposts this
 * Runnable with no delay; each tick turns the bitmap 10 degrees and fires the InvalidateNotifier
 * callback. Visibility changes and attaching start the loop; hiding, detaching or an exception
 * stops it.
 */
package cn.norvavio.note.edit.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.edit.util.InvalidateNotifier;

/**
 * 音频加载动画
 */
public class AudioProgressLayout extends View implements Runnable {
    /**
     * Bound to the main looper, so each tick runs on the UI thread; with no delay, the tick rate
     * follows the message queue rather than a fixed frame time.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public AudioProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix;
    private Rect imageBounds;
    /**
     * Degrees, kept in 0..350 by advanceRotation.
     */
    private int rotate;
    private Bitmap loadingBitmap;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLoading(canvas);
    }

    /**
     * Moves the bitmap center to the origin, rotates, then moves it to the center of imageBounds.
     * Example: a 48×48 bitmap at left 26, top 26 has pivot 24, and the last translate is 50,50.
     */
    private void advanceRotation() {
        rotate +=10;
        if(rotate >=360) {
            rotate = 0;
        }
        if(matrix == null) {
            matrix = new Matrix();
        }
        matrix.reset();
        int pivotX = imageBounds.width() / 2;
        int pivotY = imageBounds.height() / 2;
        matrix.postTranslate(-pivotX, -pivotY);
        matrix.postRotate(rotate);
        matrix.postTranslate(pivotX + imageBounds.left,
                pivotY + imageBounds.top);
    }

    /**
     * Guards against posting a second loop while one is already running.
     */
    private boolean spinning;

    /**
     * Becoming visible posts exactly one tick if not already spinning; any other visibility stops
     * the loop.
     */
    private void updateSpinning(int visibility) {
        if(visibility == View.VISIBLE) {
            if(!spinning) {
                spinning = true;
                handler.removeCallbacks(this);
                handler.post(this);
            }
        } else {
            spinning = false;
            handler.removeCallbacks(this);
        }
    }

    private void drawLoading(Canvas canvas) {
        // The centering uses the measured size at the first draw and is never recomputed. Outside
        // the default theme, the bitmap is tinted with the accent color through SRC_IN.
        if(loadingBitmap == null) {
            loadingBitmap = BitmapFactory.decodeResource(AppBase.getInstance().getResources(), DrawableRes.note_edit_audio_loading);
            imageBounds = new Rect(0, 0, loadingBitmap.getWidth(), loadingBitmap.getHeight());
            int top = (getMeasuredHeight() - imageBounds.height()) / 2;
            int left = (getMeasuredWidth() - imageBounds.width()) /2;
            imageBounds.offset(left, top);
            if(!ITheme.isDefaultTheme()) {
                int accentColor = ITheme.getColor(ColorRes.colorAccent, ITheme.FillingColor.nine);
                paint.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
            }
        }
        canvas.drawBitmap(loadingBitmap, matrix, paint);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateSpinning(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSpinning(getVisibility());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the handler does not keep posting for a detached view.
        super.onDetachedFromWindow();
        spinning = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // A view that is no longer visible clears spinning so a later setVisibility can restart
        // the loop.
        if(getVisibility() != View.VISIBLE) {
            spinning = false;
            return;
        }
        if(!spinning) {
            return;
        }
        // Rotation waits for the first draw to set imageBounds; any exception stops the loop until
        // visibility is set again.
        try{
            if(imageBounds != null) {
                advanceRotation();
            }
            InvalidateNotifier.getCallback().onInvalidate();
            handler.post(this);
        } catch(Exception e) {
            spinning = false;
        }
    }
}
