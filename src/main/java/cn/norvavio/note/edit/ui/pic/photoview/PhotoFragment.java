/*
 * Shows one picture of a note full screen as a page of PhotoViewActivity and animates between the
 * picture's thumbnail position in the note and full screen. newInstance packs the arguments,
 * onCreate reads them, and onCreateView resolves the picture file under the note folder and tries
 * the cached bitmap. If setNeedLoad(true) was called beforehand, onCreateView also starts an async
 * load and plays the entry animation. The activity calls back through PhotoActionListener with a
 * page index: onPageChanged and onSave ignore other pages, while onBack hides the other pages'
 * content. The fields bitmap, loading and needAnimate are shared between the animations and
 * BitmapLoadCallback, which clears needAnimate so the exit falls back to a fade.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.Md5Utils2;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.core.ImageInfo;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.util.ImageLoader;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoFragment extends Fragment implements PhotoViewActivity.PhotoActionListener,
        PhotoViewAttacher.OnPhotoTapListener, PhotoViewAttacher.OnViewTapListener {
    /**
     * Picture descriptor string that ImageInfo.parse turns into a relative path and size.
     */
    private String picPath;
    private String noteFoldPath;
    private ImageInfo picInfo;
    /**
     * Screen position of the picture's thumbnail in the note; zoom-in starts there and zoom-out
     * ends there.
     */
    private int marginLeft;
    private int marginTop;
    private String localFilePath;
    /**
     * Rectangle of the picture's own width and height, used for the cache lookup, the async load
     * and sizing the animated copy.
     */
    private Rect imageRect;
    private int index;
    /**
     * Where zoom-in left the animated copy; zoom-out starts from here. Only zoomInFromThumbnail
     * sets animX and animY, so they stay 0 otherwise.
     */
    private float animX;
    private float animY;
    Bitmap bitmap;
    PhotoView photoView;
    private ImageView backgroundView;
    private FrameLayout container;
    FrameLayout progressBar;
    /**
     * True from the loader's onStart until onLoaded or the delayed error task; entry animations
     * show the progress bar again at their end while it is set.
     */
    boolean loading;
    /**
     * Exit zooms back to the thumbnail only when this is set and a bitmap exists; it is cleared
     * after each exit and when an async load starts.
     */
    boolean needAnimate = false;
    private String noteId;//笔记ID
    private View rootView;
    /**
     * Must be set through setNeedLoad before the view is created to have effect there; showImage
     * clears it so the entry animation runs once.
     */
    private boolean needLoad = false;

    /**
     * noteId is the last path segment of the note folder, so "/a/b/123" gives "123".
     */
    public static PhotoFragment newInstance(String noteFoldPath, String picPath, int index, int marginLeft, int marginTop) {
        Bundle args = new Bundle();
        args.putString("mPicPath", picPath);
        args.putString("mNoteFoldPath", noteFoldPath);
        args.putInt("marginLeft", marginLeft);
        args.putInt("marginTop", marginTop);
        args.putInt("mIndex", index);
        args.putString("noteId", getFileName(noteFoldPath));

        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Missing string arguments default to "" and missing ints to 0.
        picPath = getArguments().getString("mPicPath", "");
        noteFoldPath = getArguments().getString("mNoteFoldPath", "");
        marginLeft = getArguments().getInt("marginLeft");
        marginTop = getArguments().getInt("marginTop");
        index = getArguments().getInt("mIndex");
        noteId = getArguments().getString("noteId", "");

    }

    /**
     * A path without a slash comes back whole, and one ending in a slash gives "".
     */
    private static String getFileName(String path) {
        int start = path.lastIndexOf("/");
        if (start >= 0) {
            path = path.substring(start + 1);
        }
        return path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the container argument is not used.
        rootView = inflater.inflate(R.layout.note_edit_photo_view_fragment, null);
        initViews();
        // The cache is tried on every page, so a cached picture shows at once, while a network
        // load starts here only for the page that needLoad marks. The cache is tried first so that
        // showImage can choose between zoom and fade.
        if (!loadLocalBitmap() && needLoad) {
            loadBitmapAsync(true);
        }
        if (needLoad) {
            showImage();
        }
        return rootView;
    }

    private void initViews() {

        photoView = (PhotoView) rootView.findViewById(R.id.photo_view_fragment_photoview);
        container = (FrameLayout) rootView.findViewById(R.id.photo_view_fragment_layout);
        backgroundView = (ImageView) rootView.findViewById(R.id.photo_view_fragment_background);
        progressBar = (FrameLayout) rootView.findViewById(R.id.photo_view_fragment_progressbar);
        photoView.setOnPhotoTapListener(this);
        photoView.setOnViewTapListener(this);
        ((PhotoViewActivity) getActivity()).setCallback(this);
        picInfo = ImageInfo.parse(picPath);
        // The picture path in the descriptor is relative to the note folder.
        localFilePath = new File(noteFoldPath, picInfo.getPath()).getAbsolutePath();
        imageRect = new Rect(0, 0, picInfo.getWidth(), picInfo.getHeight());
    }

    private boolean loadLocalBitmap() {
        // Once a bitmap is held it is kept, so the cache is only asked while none has been found.
        if (bitmap == null) {
            bitmap = ImageLoader.getCachedBitmap(localFilePath, imageRect);
        }
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        } else {
            // On a cache miss the view gets a black background and false tells the caller to load
            // asynchronously.
            photoView.setBackgroundColor(Color.BLACK);
            return false;
        }
        return true;
    }

    private void loadBitmapAsync(boolean showErrorToast) {
        // Returns early when a bitmap is already held, so a finished load isn't repeated.
        if (bitmap != null) {
            return;
        }
        ImageLoader.getInstance().loadImage(localFilePath, imageRect, noteId)
                .request(new BitmapLoadCallback(this, showErrorToast));

    }

    @Override
    public void onBack(int index) {
        // Pages other than the current one hide their content so that only the current page is
        // seen animating out.
        if (index != this.index) {
            container.setVisibility(View.GONE);
            return;
        }
        exitWithAnimation();
    }


    private void exitWithAnimation() {
        ((PhotoViewActivity) getActivity()).hideNumLayout();
        ((PhotoViewActivity) getActivity()).hideSaveView();
        // Zooming back needs both the flag and a bitmap; otherwise the picture fades while
        // shrinking to 0.85.
        if (!needAnimate || bitmap == null) {
            fadeOutAndExit();
        } else {
            zoomOutToThumbnail();
        }
        // Cleared so any later exit uses the fade.
        needAnimate = false;
    }

    private void fadeOutAndExit() {
        Animator alphaAnim = ObjectAnimator.ofFloat(photoView, View.ALPHA, 1f, 0f);
        // With one target value the scale animates from its current value to 0.85.
        Animator scaleXAnim = ObjectAnimator.ofFloat(photoView, View.SCALE_X, 0.85f);
        Animator scaleYAnim = ObjectAnimator.ofFloat(photoView, View.SCALE_Y, 0.85f);
        Animator bgAnim = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 1f, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnim).with(scaleXAnim).with(scaleYAnim).with(bgAnim);
        animatorSet.setDuration(320);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressBar.setVisibility(View.GONE);
                ((PhotoViewActivity) getActivity()).setBackgroundTransparent();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                photoView.setVisibility(View.GONE);
                // The activity can be gone by the time the animation ends, so finish is only
                // called when it is still attached.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    private void zoomOutToThumbnail() {
        final ImageView imageView = new ImageView(getContext());
        // Thumbnail width in the note is the screen width minus the content margin on both sides;
        // a wider picture is shown at that width with its aspect kept. For a 1080 screen and a
        // margin of 40, the width is 1000, and a 2000x1000 picture becomes 1000x500, while
        // narrower pictures keep their own size.
        float containerWidth = DisplayUtil.getScreenWidth(getContext()) - EditLayoutConfig
                .getContentLeft() * 2;
        float containerHeight = imageRect.height() * containerWidth / imageRect.width();
        float imageX = imageRect.width();
        float imageY = imageRect.height();
        if (imageRect.width() > containerWidth) {
            imageX = containerWidth;
            imageY = containerHeight;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setLayoutParams(new ViewGroup.LayoutParams((int) imageX, (int) imageY));
        // Starts from the position where the zoom-in animation left the copy.
        imageView.setX(animX);
        imageView.setY(animY);
        imageView.setVisibility(View.INVISIBLE);
        container.addView(imageView);
        // Posting defers the sizing until the new view has been laid out, so getWidth and
        // getHeight are no longer 0.
        photoView.post(new Runnable() {
            @Override
            public void run() {
                float scaleX = (float) photoView.getWidth() / imageView.getWidth();
                float scaleY = (float) photoView.getHeight() / imageView.getHeight();
                // The smaller ratio fits the copy inside the photo view; a 1080x1920 view and a
                // 1000x500 copy give 1.08 and 3.84, so 1.08 is used.
                float finalScale = scaleX > scaleY ? scaleY : scaleX;
                // Moves the copy back to the thumbnail margins while its scale goes from the
                // full-screen fit back to 1 and the black background fades.
                Animator thumbAlphaAnim = ObjectAnimator.ofFloat(imageView, View.X, animX, marginLeft);
                Animator thumbScaleYAnim = ObjectAnimator.ofFloat(imageView, View.Y, animY, marginTop);
                Animator thumbScaleXAnim = ObjectAnimator.ofFloat(imageView, View.SCALE_X, finalScale, 1);
                Animator thumbScaleYAnim2 = ObjectAnimator.ofFloat(imageView, View.SCALE_Y, finalScale, 1);
                Animator bgAnim = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 1f, 0f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(thumbAlphaAnim).with(thumbScaleYAnim).with(thumbScaleXAnim)
                        .with(thumbScaleYAnim2).with(bgAnim);
                animatorSet.setDuration(200);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The real view is hidden and the copy shown only once the animation
                        // starts, so the swap isn't visible.
                        backgroundView.setAlpha(0);
                        ((PhotoViewActivity) getActivity()).setBackgroundTransparent();
                        photoView.setVisibility(View.INVISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At the end the copy is removed and the activity closes if it is still
                        // attached.
                        photoView.setVisibility(View.GONE);
                        container.removeView(imageView);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animatorSet.start();
            }
        });
    }

    @Override
    public void onPageChanged(int index) {
        // Only the page that became current reacts: it shows the counter, shows the save button
        // only when a bitmap exists and then loads the picture if none is held yet.
        if (index != this.index) {
            return;
        }
        ((PhotoViewActivity) getActivity()).showNumLayout();
        if (bitmap != null) {
            ((PhotoViewActivity) getActivity()).showSaveView();
        } else {
            ((PhotoViewActivity) getActivity()).hideSaveView();
        }
        if (bitmap == null) {
            if (!loadLocalBitmap()) {
                loadBitmapAsync(true);
            }
        }

    }

    @Override
    public void onSave(int index) {
        if (index != this.index) {
            return;
        }
        // Saving goes on only when the helper reports the write permission as available.
        if (!PermissionHelper.checkOrRequestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
            return;
        }
        File file = new File(noteFoldPath, picInfo.getPath());
        // The saved file is named from an MD5 of the picture's contents, so saving the same
        // picture twice gives the same name.
        String fileName = Md5Utils2.fileMd5(file) + ".jpg";
        Statistics.recordEvent("edit_view_picture_saved");
        PhotoFileUtil.saveImage(getContext(), file, fileName);
    }

    public void onBlackAreaTap(View view, float v, float v1) {
        // Only records a statistics event.
        Statistics.recordEvent("edit_view_picture_black");
    }

    private void showImage() {
        // Cleared first so the entry animation is not replayed for this view.
        needLoad = false;
        if (bitmap == null) {
            fadeInBackground();
        } else {
            zoomInFromThumbnail();
        }
    }

    private void fadeInBackground() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Alpha starts at 0 so the photo fades in together with the background.
        photoView.setAlpha(0);
        Animator bgAnim = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0f, 1f);
        Animator alphaAnim = ObjectAnimator.ofFloat(photoView, View.ALPHA, 0, 1);
        animatorSet.play(bgAnim).with(alphaAnim);
        animatorSet.setDuration(320);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ((PhotoViewActivity) getActivity()).setBackgroundTransparent();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((PhotoViewActivity) getActivity()).setBackgroundBlack();
                ((PhotoViewActivity) getActivity()).showNumLayout();
                photoView.setVisibility(View.VISIBLE);
                // onAnimationStart hid the progress bar, so it comes back here if the async load
                // is still running.
                if (loading) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    private void zoomInFromThumbnail() {
        // The real view stays hidden while a plain copy of the bitmap animates from the thumbnail
        // spot.
        photoView.setVisibility(View.INVISIBLE);
        ((PhotoViewActivity) getActivity()).hideNumLayout();
        ((PhotoViewActivity) getActivity()).hideSaveView();
        final ImageView imageView = new ImageView(getContext());
        float containerWidth = DisplayUtil.getScreenWidth(getContext()) - EditLayoutConfig
                .getContentLeft() * 2;
        float containerHeight = imageRect.height() * containerWidth / imageRect.width();
        float imageX = imageRect.width();
        float imageY = imageRect.height();
        if (imageRect.width() > containerWidth) {
            imageX = containerWidth;
            imageY = containerHeight;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setLayoutParams(new ViewGroup.LayoutParams((int) imageX, (int) imageY));
        //用于动画的图片默认为原大小小图。因此需要自行设置大小。
        imageView.setX(marginLeft);
        imageView.setY(marginTop);
        // The new view has not been laid out yet, so its width and height are 0 and the start
        // centre equals marginLeft and marginTop.
        final float startCenterX = imageView.getX() + imageView.getWidth() / 2.0F;
        final float startCenterY = imageView.getY() + imageView.getHeight() / 2.0F;
        container.addView(imageView);
        imageView.setVisibility(View.VISIBLE);
        photoView.post(new Runnable() {
            @Override
            public void run() {
                float finalCenterX = photoView.getX() + photoView.getWidth() / 2.0F;
                float finalCenterY = photoView.getY() + photoView.getHeight() / 2.0F;
                float scaleX = (float) photoView.getWidth() / imageView.getWidth();
                float scaleY = (float) photoView.getHeight() / imageView.getHeight();
                float finalScale = scaleX > scaleY ? scaleY : scaleX;
                // Because the start centre equals marginLeft, animX works out to the photo view's
                // centre minus half the copy's width, which centres the copy so that scaling about
                // its centre fills the view. A centre of 540 and a width of 1000 give 40; the
                // value is kept for the exit animation.
                animX = marginLeft + (finalCenterX - startCenterX) - imageView.getWidth() / 2.0F;
                AnimatorSet animatorSet = new AnimatorSet();
                animY = marginTop + (finalCenterY - startCenterY) - imageView.getHeight() / 2.0F;
                Animator thumbAlphaAnim = ObjectAnimator.ofFloat(imageView, View.X, marginLeft, animX);
                Animator thumbScaleYAnim = ObjectAnimator.ofFloat(imageView, View.Y, marginTop, animY);
                Animator thumbScaleXAnim = ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1, finalScale);
                Animator thumbScaleYAnim2 = ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1, finalScale);
                Animator bgAnim = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0f, 1f);
                animatorSet.play(thumbAlphaAnim).with(thumbScaleYAnim).with(thumbScaleXAnim)
                        .with(thumbScaleYAnim2).with(bgAnim);
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.setDuration(200);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ((PhotoViewActivity) getActivity()).setBackgroundTransparent();
                        imageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ((PhotoViewActivity) getActivity()).setBackgroundBlack();
                        // At the end the copy is removed and the real view takes its place.
                        container.removeView(imageView);
                        photoView.setVisibility(View.VISIBLE);
                        ((PhotoViewActivity) getActivity()).showSaveView();
                        ((PhotoViewActivity) getActivity()).showNumLayout();
                        if (loading) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.start();
            }
        });
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // A tap on the picture goes through the activity's back handling, not straight to an exit.
        getActivity().onBackPressed();
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // A tap outside the picture exits directly only while no bitmap is shown.
        if (bitmap == null) {
            fadeOutAndExit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the tap listeners and unregisters from the activity, undoing the wiring from
        // initViews.
        photoView.setOnPhotoTapListener(null);
        photoView.setOnViewTapListener(null);
        ((PhotoViewActivity) getActivity()).removeListener(this);
    }

    /**
     * Sets the same flag as setNeedAnimate.
     */
    public void setShowEnterAnimation(boolean needAnimate) {
        this.needAnimate = needAnimate;
    }

    public void setNeedLoad(boolean needLoad) {
        this.needLoad = needLoad;
    }

    public void setNeedAnimate(boolean needAnimate) {
        this.needAnimate = needAnimate;
    }

    /**
     * Receives the async load result for one fragment and updates its progress bar and bitmap.
     */
    static class BitmapLoadCallback implements ImageLoader.LoadCallback<Bitmap> {
        final PhotoFragment fragment;
        final boolean showErrorToast;

        BitmapLoadCallback(PhotoFragment fragment, boolean showErrorToast) {
            this.fragment = fragment;
            this.showErrorToast = showErrorToast;
        }

        @Override
        public void onStart() {
            fragment.loading = true;
            // Once a network load starts the exit no longer zooms back to the thumbnail.
            fragment.needAnimate = false;
            fragment.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoaded(Bitmap bitmap) {
            fragment.loading = false;
            fragment.progressBar.setVisibility(View.GONE);
            // A null bitmap, or a photo view that reports no image view, leaves the fragment
            // without a bitmap.
            if ((bitmap != null) && fragment.photoView.hasImageView()) {
                fragment.bitmap = bitmap;
                ((PhotoViewActivity) fragment.getActivity()).showSaveView();
                fragment.photoView.setImageBitmap(fragment.bitmap);
                fragment.photoView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Exception ex) {
            // Errors are handled after a one-second delay; loading stays true and the progress bar
            // stays visible until the task runs.
            EventCenter.getInstance().postDelayed(new ErrorToastTask(this), 1000);
        }
    }

    private static class ErrorToastTask implements Runnable {

        final BitmapLoadCallback callback;

        ErrorToastTask(BitmapLoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.fragment.loading = false;
            callback.fragment.progressBar.setVisibility(View.GONE);
            // The progress bar is hidden even when no toast is wanted.
            if (!callback.showErrorToast) {
                return;
            }
            // A connected device gets the network-exception message, and a disconnected one gets
            // the invalid-network message.
            int resId = NetworkUtil.isConnectedToNetwork(callback.fragment.getContext())
                    ? R.string.public_network_exception
                    : R.string.public_network_invalid;
            ToastUtil.showToast(resId);
        }
    }
}
