/*
 * Draws one audio paragraph of a note on the editor canvas. It inflates two views without a
 * parent, measures and lays them out by hand, and on each draw paints whichever view fits the
 * current state. Each draw asks VoiceRecorder and AudioController whether they are working on this
 * paragraph's file, picks the recording or player view, registers this object as their listener,
 * and updates the icon, spinner and seek bar. Callbacks and seek bar events only change view state
 * and request a redraw through InvalidateNotifier. dispatchTouch needs a prior draw, and release
 * detaches the listeners.
 */
package cn.norvavio.note.edit.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.AudioPlayer;
import cn.norvavio.note.base.cache.RequestTracker;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.core.AudioTag;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.paint.RenderTheme;
import cn.norvavio.note.edit.util.InvalidateNotifier;
import cn.norvavio.note.edit.util.TimeFormatter;

import java.io.File;

public class AudioItemView implements VoiceRecorder.DurationListener, AudioPlayer.Listener {

    /**
     * Both views get a fixed height of 49dp. bounds.top stays 0, so at density 2.0 the bounds are
     * 98 px tall. Left and width come from EditLayoutConfig, so its content margins should be
     * loaded before construction; until then both read 0.
     */
    public AudioItemView(KParagraph par, RenderTheme theme) {
        this.audioModel = par;
        final Context context = AppBase.getInstance();
        DisplayMetrics metrics =  context.getResources().getDisplayMetrics();
        bounds = new Rect();
        bounds.left = EditLayoutConfig.getContentLeft();
        bounds.right = bounds.left + EditLayoutConfig.getContentWidth();
        bounds.bottom = bounds.top + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, metrics);
        this.theme = theme;
        LayoutInflater inflater = (LayoutInflater) audioModel.getDocument().getStorage().find(Context.LAYOUT_INFLATER_SERVICE);
        audioInfo = audioModel.getContent().getBlock();
        // The path is resolved against the document's base directory. Its path string is the key
        // used with RequestTracker and AudioController.
        audioFile = new File(audioModel.document.getBaseDir(), audioInfo.getPath());
        // The tag's page value serves as the audio length; it sets the total label and the seek
        // bar max.
        int duration = audioInfo.getPage();

        // 通过音频的时长，判断使用哪个布局文件。
        isLongAudio = duration >= 3600 * 1000;
        audioView = inflater.inflate(duration >= 3600 * 1000 ? R.layout.note_edit_item_audio_long : R.layout.note_edit_item_audio, null);

        final TextView durationView = (TextView) audioView.findViewById(R.id.text_audio_total);
        durationView.setText(TimeFormatter.getInstance().formatDuration(duration));
        // Gives the player view its exact size before its children are looked up; without a
        // parent, this manual pass is the only layout it gets.
        layoutAudioView();
        layoutAudioView();
        currentTimeView = (TextView) audioView.findViewById(R.id.text_audio_current);
        progressBarView = audioView.findViewById(R.id.progressbar);
        iconView = (ImageView) audioView.findViewById(R.id.btn_icon);
        seekBar = (SeekBar) audioView.findViewById(R.id.seekBar);
        // The max equals the length, so a seek bar position is in the same unit that
        // AudioController.seekTo receives.
        seekBar.setMax(duration);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for user drags and for programmatic setProgress calls alike, so both end up in
            // the stored progress field and the current-time label.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                InvalidateNotifier.getCallback().onInvalidate();
                AudioItemView.this.progress = progress;
                updateProgress(progress, seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this flag is set, onProgress ignores controller updates, so the thumb does
                // not jump away from the finger.
                isSeeking = true;
                InvalidateNotifier.getCallback().onInvalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                updateProgress(seekBar.getProgress(), seekBar.getMax());
                // Seeks the controller only when it is playing this file with this exact tag;
                // otherwise the position is just kept for display.
                if (isDownloadingCurrent()) {
                    AudioController.getInstance().seekTo(AudioItemView.this.progress);
                }
                InvalidateNotifier.getCallback().onInvalidate();
            }
        });

        recordView = inflater.inflate(R.layout.note_edit_item_record_audio, null);
        layoutRecordView();
        final TextView recordTitle = (TextView) recordView.findViewById(R.id.record_duration_name);
        recordDurationView = (TextView) recordView.findViewById(R.id.record_duration);
        recordDurationView.setText("00:00");
        recordIconView = recordView.findViewById(R.id.record_audio_icon);

        if (!ITheme.isDefaultTheme()) {
            durationView.setTextColor(this.theme.getBodyPaint(false).getColor());
            recordTitle.setTextColor(this.theme.getBodyPaint(false).getColor());
            currentTimeView.setTextColor(this.theme.getBodyPaint(false).getColor());
            recordDurationView.setTextColor(this.theme.getBodyPaint(false).getColor());
        }

        // Tints the filled layer with the accent colour and shrinks both track layers to the
        // progress height dimension, centred on their old bounds. Example: a 30 px layer with a 6
        // px target gets an offset of 12, so it keeps top+12 to bottom-12.
        Drawable progress = seekBar.getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) progress;

            Drawable secondaryProgress = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            int color = ITheme.getColor(R.color.colorAccent, ITheme.FillingColor.nine);
            secondaryProgress.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Rect rect = secondaryProgress.getBounds();
            int contentHeight = AppBase.getInstance().getResources().getDimensionPixelOffset(R.dimen.note_edit_record_progress_height);
            if (rect.height() > contentHeight) {
                int offset = (rect.height() - contentHeight) / 2;
                secondaryProgress.setBounds(rect.left, rect.top + offset, rect.right, rect.bottom - offset);
            }

            Drawable primaryProgress = layerDrawable.findDrawableByLayerId(android.R.id.background);
            rect = primaryProgress.getBounds();
            if (rect.height() > contentHeight) {
                int offset = (rect.height() - contentHeight) / 2;
                primaryProgress.setBounds(rect.left, rect.top + offset, rect.right, rect.bottom - offset);
            }

            // SeekBar.getThumb needs API 16. The thumb is tinted like the progress layer and moved
            // vertically so it is centred in the bar. Example: top 0, thumb 20 and bar 40 shift it
            // down by 10.
            if (Build.VERSION.SDK_INT >= 16) {
                Drawable thumb = seekBar.getThumb();
                thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                rect = thumb.getBounds();
                rect.offset(0, (seekBar.getHeight() - rect.height()) / 2 - rect.top);
            }
        }

        // Both container backgrounds take the theme's empty-picture fill, but only when a theme
        // exists and it is not the default one.
        if (!ITheme.hasNoTheme()) {
            Drawable recordBackground = recordView.findViewById(R.id.container_recording).getBackground();
            if (recordBackground != null && !ITheme.isDefaultTheme()) {
                recordBackground.setColorFilter(this.theme.getEmptyPictureFillPaint().getColor(), PorterDuff.Mode.SRC_IN);
            }
            Drawable audioBackground = audioView.findViewById(R.id.container_audio).getBackground();
            if (audioBackground != null && !ITheme.isDefaultTheme()) {
                audioBackground.setColorFilter(this.theme.getEmptyPictureFillPaint().getColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        // Storing this in both fields lets draw and release compare identity with the listener
        // each singleton holds, to tell whether this item is registered.
        playbackListener = this;
        progressListener = this;
    }

    /**
     * Sets the label, max and position together, then requests a redraw; the canvas changes only
     * at the next draw call.
     */
    private void updateProgress(int progress, int max) {
        currentTimeView.setText(TimeFormatter.getInstance().formatDuration(progress, isLongAudio));
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        InvalidateNotifier.getCallback().onInvalidate();
    }

    /**
     * Each icon is decoded once per item and cached. The failed icon keeps its own colours under
     * every theme.
     */
    private Drawable getFailedIcon() {
        if (failedIcon == null) {
            Bitmap bmp = BitmapFactory.decodeResource(AppBase.getInstance().getResources(), R.drawable.note_edit_audio_failed);
            failedIcon = new BitmapDrawable(bmp);
        }
        return failedIcon;
    }

    /**
     * The pause and play icons get the accent tint once, when first built, and only under a
     * non-default theme.
     */
    private Drawable getPauseIcon() {
        if (pauseIcon == null) {
            Bitmap bmp = BitmapFactory.decodeResource(AppBase.getInstance().getResources(), R.drawable.note_edit_audio_pause);
            pauseIcon = new BitmapDrawable(bmp);
            if (!ITheme.isDefaultTheme()) {
                int color = ITheme.getColor(R.color.colorAccent, ITheme.FillingColor.nine);
                pauseIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        return pauseIcon;
    }

    private Drawable getPlayIcon() {
        if (playIcon == null) {
            Bitmap bmp = BitmapFactory.decodeResource(AppBase.getInstance().getResources(), R.drawable.note_edit_audio_play);
            playIcon = new BitmapDrawable(bmp);
            if (!ITheme.isDefaultTheme()) {
                int color = ITheme.getColor(R.color.colorAccent, ITheme.FillingColor.nine);
                playIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        return playIcon;
    }

    // Whether this paragraph lies within the editor's current range
    private boolean isCursorOnItem() {
        boolean res = false;
        NoteEditor editor = audioModel.document.getSelection();
        if (editor.selectsNothing()) {
            return false;
        }

        // With a selection present, the result is true in two cases. One: this is the selection
        // end's paragraph and the end sits before span 1. Two: the index lies after the end's
        // paragraph and no later than the cursor's. Example: end in paragraph 2 and cursor in 5
        // match paragraphs 3 to 5, and match 2 only when its end span index is 0.
        NoteEditor.TextPosition end =  editor.getSelectionEnd();
        NoteEditor.TextPosition cursor = editor.getCursor();
        int paraIndex = audioModel.document.getParagraphs().indexOf(audioModel);
        if (paraIndex == end.getParaIndex()) {
            if (end.getSpanIndex() < 1) {
                res = true;
            }
        } else if (paraIndex > end.getParaIndex() && paraIndex <= cursor.getParaIndex()) {
            res = true;
        }
        return res;
    }

    /**
     * Measures the view as wide as the content plus the left margin on both sides, with the
     * container inset by that margin, so the container lines up with bounds. Example: left 40 and
     * width 600 give a 680 px view whose container runs from 40 to 640.
     */
    private void layoutAudioView() {
        final View audioLayout = audioView.findViewById(R.id.container_audio);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) audioLayout.getLayoutParams();
        params.leftMargin = EditLayoutConfig.getContentLeft();
        params.rightMargin = EditLayoutConfig.getContentLeft();

        int widthSpec = View.MeasureSpec.makeMeasureSpec(bounds.width() + 2 * bounds.left, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY);
        audioView.measure(widthSpec, heightSpec);
        audioView.layout(0, 0, audioView.getMeasuredWidth(), audioView.getMeasuredHeight());
    }

    /**
     * Runs the same exact-size pass as layoutAudioView, for the recording view.
     */
    private void layoutRecordView() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(bounds.width() + 2 * bounds.left, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY);
        final View recordLayout = recordView.findViewById(R.id.container_recording);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recordLayout.getLayoutParams();
        params.leftMargin = EditLayoutConfig.getContentLeft();
        params.rightMargin = EditLayoutConfig.getContentLeft();
        recordView.measure(widthSpec, heightSpec);
        recordView.layout(0, 0, recordView.getMeasuredWidth(), recordView.getMeasuredHeight());
    }

    private void startPulseAnimation() {
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        // Any earlier pulse is cancelled, so only one animator drives pulseAlpha.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        // Alpha goes from 1 to 0 over 600 ms and back, without end, so the record icon fades out
        // and in once every 1200 ms. Each step requests a redraw, where draw copies pulseAlpha
        // onto the icon.
        pulseAnimator = ValueAnimator.ofFloat(1f, 0f);
        pulseAnimator.setInterpolator(linearInterpolator);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulseAlpha = (Float) animation.getAnimatedValue();
                InvalidateNotifier.getCallback().onInvalidate();
            }
        });
        pulseAnimator.setDuration(600);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();
    }

    @Override
    public void onDurationChanged(int duration) {
        // Acts only while the last draw saw recording to this file. The reported value is
        // multiplied by 1000 before formatting, so 75 is passed as 75000.
        if (isPlaying) {
            recordDurationView.setText(TimeFormatter.getInstance().formatDuration(1000 * duration));
            InvalidateNotifier.getCallback().onInvalidate();
        }
    }

    @Override
    public void onError2() {
        // Once detached, the listener is registered again by the next draw that finds this file
        // playing.
        AudioController.getInstance().setListener(null);
    }

    @Override
    public void onCompletion2() {
        // On finishing, the bar is shown full while the stored drag progress resets to 0 (after
        // the bar, whose change listener stores what it shows).
        seekBar.setProgress(seekBar.getMax());
        updateProgress(audioInfo.getPage(), audioInfo.getPage());
        progress = 0;
        InvalidateNotifier.getCallback().onInvalidate();
        // Detaching lets a later draw register the listener again if this file is played once
        // more.
        AudioController.getInstance().setListener(null);
    }

    @Override
    public void onStateChanged(int state) {
        // A state change only triggers a redraw; draw then reads the state again from the
        // singletons.
        InvalidateNotifier.getCallback().onInvalidate();
    }

    @Override
    public void onProgress(int progress, int max) {
        // Controller updates are ignored while the user drags the thumb, and also when the last
        // draw did not find this item playing.
        if (isDownloading && !isSeeking) {
            updateProgress(progress, max);
        }
    }

    /**
     * In batch mode nothing is drawn. Otherwise the state is derived afresh on each call:
     * recording to this file shows the record view, playback of it shows the player with a pause
     * icon, and otherwise RequestTracker picks the spinner, the failed icon or the play icon.
     * Listeners are registered here, so callbacks arrive only after at least one draw.
     */
    public void draw(Canvas canvas, boolean batchMode) {
        if (batchMode) {
            return;
        }

        boolean lastState = isPlaying;
        isPlaying = isPlayingCurrent();
        isDownloading = isDownloadingCurrent();
        View target;
        if (isPlaying) {
            target = recordView;
            // Registers only when the recorder holds a different listener, so the pulse restarts
            // once per registration and not on every frame.
            if (playbackListener != VoiceRecorder.getInstance().getDurationListener()) {
                VoiceRecorder.getInstance().setDurationListener(playbackListener);
                startPulseAnimation();
            }
            // pulseAlpha starts at 1 and keeps the last animated value between updates.
            recordIconView.setAlpha(pulseAlpha);
        } else if (isDownloading) {
            target = audioView;
            seekBar.setEnabled(true);
            progressBarView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(getPauseIcon());
            // The same identity check keeps the controller listener from being set again on every
            // frame.
            if (progressListener != AudioController.getInstance().getListener()) {
                AudioController.getInstance().setListener(progressListener);
            }
        } else {
            target = audioView;
            // While a request for this path is pending, the seek bar is disabled and the spinner
            // replaces the icon.
            if (RequestTracker.getInstance().isPending(audioFile.getPath())) {
                seekBar.setEnabled(false);
                progressBarView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
            } else if (RequestTracker.getInstance().isFailed(audioFile.getPath())) {
                seekBar.setEnabled(false);
                iconView.setImageDrawable(getFailedIcon());
                progressBarView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
            } else {
                seekBar.setEnabled(true);
                iconView.setImageDrawable(getPlayIcon());
                progressBarView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
            }
        }

        // 实际绘制
        target.draw(canvas);
        // Remembered so that dispatchTouch sends events to the view currently on screen.
        currentView = target;
        // If recording stopped since the previous draw, the pulse animator is stopped and dropped.
        if (lastState && !isPlaying) {
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
            }
        }
        // The selection overlay covers bounds only, not the side margins, and is skipped while the
        // selection reports modified.
        if (isCursorOnItem() && !audioModel.document.getSelection().isModified()) {
            canvas.drawRect(bounds, theme.getSelectionPaint());
        }
    }

    /**
     * Null until the first draw outside batch mode; while it is null, dispatchTouch returns false.
     */
    private View currentView;

    /**
     * The views are laid out at 0,0, so the copy is shifted up by the item's top. A touch at y 520
     * with top 500 arrives at y 20. If dispatch throws, the copy is recycled and false is
     * returned.
     */
    public boolean dispatchTouch(MotionEvent event, int top) {
        if (currentView == null) {
            return false;
        }

        MotionEvent clone = MotionEvent.obtain(event);
        clone.offsetLocation(0, -top);
        try {
            return currentView.dispatchTouchEvent(clone);
        } catch (Exception e) {
            clone.recycle();
            return false;
        }
    }

    /**
     * Clears the recorder and controller listeners only if they still point at this item, so
     * another item's registration is left in place; it also stops the pulse and hides the spinner.
     */
    public void release() {
        if (playbackListener == VoiceRecorder.getInstance().getDurationListener()) {
            VoiceRecorder.getInstance().setDurationListener(null);
        }

        if (progressListener == AudioController.getInstance().getListener()) {
            AudioController.getInstance().setListener(null);
        }

        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        progressBarView.setVisibility(View.GONE);
    }

    /**
     * The audio file was replaced: playback position back to the start, then redraw.
     */
    public void refresh() {
        progress = 0;
        updateProgress(0, seekBar.getMax());
        InvalidateNotifier.getCallback().onInvalidate();
    }

    @Override
    public void onDuration(int duration) {

    }

    public AudioTag getAudioInfo() {
        return audioInfo;
    }

    /**
     * This is the last position stored by the seek bar listener; completion and refresh set it
     * back to 0.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Fixed at 49dp by the constructor.
     */
    public int getHeight() {
        return bounds.height();
    }

    /**
     * Returns the field itself, so a caller who changes it also moves the area the selection
     * overlay covers.
     */
    public Rect getBounds() {
        return bounds;
    }

    /**
     * True only when the controller is playing this path and its tag is this same AudioTag
     * instance; another tag for the same file does not count.
     */
    public boolean isDownloadingCurrent() {
        return AudioController.getInstance().isPlayingFile(audioFile.getPath())
                && AudioController.getInstance().getTag() == audioInfo;
    }

    /**
     * True while the recorder is writing to this tag's path.
     */
    public boolean isPlayingCurrent() {
        return VoiceRecorder.getInstance().isRecordingTo(audioInfo.getPath());
    }

    private View audioView, recordView;
    private View recordIconView, progressBarView;
    private TextView recordDurationView;
    private TextView currentTimeView;
    private KParagraph audioModel;
    private SeekBar  seekBar;
    private ImageView iconView;
    private File audioFile;
    private AudioTag audioInfo;
    /**
     * Record icon alpha, driven between 1 and 0 by pulseAnimator.
     */
    private float pulseAlpha = 1.0f;
    private ValueAnimator pulseAnimator;
    private RenderTheme theme;
    private Rect bounds;
    private Drawable playIcon, pauseIcon, failedIcon;
    /**
     * isPlaying and isDownloading are refreshed on each draw and read by the callbacks between
     * draws; isSeeking is true while the thumb is held.
     */
    private boolean isPlaying = false, isDownloading = false, isSeeking = false;
    private VoiceRecorder.DurationListener playbackListener;
    private AudioPlayer.Listener progressListener;
    private int progress = 0;
    private boolean isLongAudio;
}
