/*
 * Starts and stops voice recording for the note being edited and keeps the side effects in step.
 * Starting picks an .mp3 path in the note's audio folder, stops any playback and saves the insert
 * position as JSON in shared storage under the note id. It also starts a one-second timer that
 * ends the recording at the duration limit. Stopping can come from the toolbar, the stop-record
 * event, the recorder's progress callback or the timer; it saves the file, reports its size bucket
 * and clears the stored position. The subscription and the recorder listeners are dropped when the
 * view detaches.
 */
package cn.norvavio.note.edit.ui.audio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.base.cache.listener.ProgressListener;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.eventcenter.EventSubscriber;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.core.NoteEditor.TextPosition;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.ui.tool.BottomToolBar;
import cn.norvavio.note.edit.util.FileUtils;

import com.jakewharton.byteunits.BinaryByteUnit;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecordController {

    private Activity activity;

    private NoteEditView editView;

    private BottomToolBar toolBar;

    private StopRecordListener stopRecordListener;

    /**
     * Replaced on each successful start, and cancelled by stopRecording, cancelTimer and the
     * duration limit.
     */
    private Timer recordTimer;

    /**
     * Target of the current recording; it stays non-null from the first start attempt until
     * stopRecording saves it.
     */
    private File audioFile;

    public AudioRecordController(NoteEditView editView, BottomToolBar toolBar) {
        // The edit view's context must be an Activity, or this cast throws ClassCastException; the
        // activity is handed to the recorder on start.
        this.activity = (Activity) editView.getContext();
        this.editView = editView;
        this.toolBar = toolBar;
        stopRecordListener = new StopRecordListener();
        // Lets other components, such as AudioPlayController's finish dialog, stop the recording
        // through the event center.
        EventCenter.getInstance().subscribe(stopRecordListener.getEventName(), stopRecordListener);
        editView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventCenter.getInstance().unsubscribe(stopRecordListener);
                VoiceRecorder.getInstance().setProgressListener(null);
                VoiceRecorder.getInstance().setDurationListener(null);
            }
        });
    }

    /**
     * Sends the recording's size under soundrecording_filesize as a bucket from 0 to 6. Empty
     * paths, directories, missing files and zero-length files send nothing.
     */
    private void reportFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (file.isDirectory()) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        long fileLen = file.length();
        if (fileLen == 0) {
            return;
        }
        // The buckets are under 500 KiB, under 1 MiB, under 2, 10, 20 and 50 MiB, and everything
        // larger; a 600 KiB file gives 1 and a 5 MiB file gives 3. Mebibytes are only computed
        // once the file reaches 1024 KiB.
        long fileKiBLen = BinaryByteUnit.BYTES.toKibibytes(fileLen);
        long fileMiBLen;
        int value;
        if (fileKiBLen < 500) {
            value = 0;
        } else if (fileKiBLen < 1024) {
            value = 1;
        } else if ((fileMiBLen = BinaryByteUnit.BYTES.toMebibytes(fileLen)) < 2) {
            value = 2;
        } else if (fileMiBLen < 10) {
            value = 3;
        } else if (fileMiBLen < 20) {
            value = 4;
        } else if (fileMiBLen < 50) {
            value = 5;
        } else {
            value = 6;
        }
        Statistics.recordEventWithValue("soundrecording_filesize", String.valueOf(value));
    }

    /**
     * Stops the duration timer without saving; calling Timer.cancel again has no effect.
     */
    public void cancelTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }

    /**
     * Decides by the recorder's reported state, not by the toolbar icon.
     */
    public void toggleRecording() {
        if (VoiceRecorder.getInstance().isRecording()) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * The file is created when none is pending, so a start after a stop gets a new path.
     */
    public void startRecording() {
        // If an earlier start failed, audioFile is still set and the same path is tried again.
        if (audioFile == null) {
            // The file name is the current time in milliseconds followed by .mp3.
            long fileName = System.currentTimeMillis();
            String path = FileUtils.getAudioDir(editView.getNote().getBaseDir()) + File.separator + fileName + ".mp3";
            audioFile = new File(path);

        }
        // Playback and recording do not run together: the shared player is stopped, and the
        // stop-play event tells other listeners to stop as well.
        if (AudioController.getInstance().isPlaying()) {
            AudioController.getInstance().stopIfPlaying();
        }
        EventCenter.getInstance().postEvent(EventName.EDIT_NOTE_STOP_PLAY_AUDIO);
        // Any progress report from the recorder ends the recording through stopRecording.
        VoiceRecorder.getInstance().setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(int totalSize, int currentSize) {
                stopRecording();
            }
        });
        boolean success = VoiceRecorder.getInstance().start(activity, audioFile, false);
        // On failure nothing else changes: the icon, the stored position and the timer stay as
        // they were.
        if (success) {
            toolBar.getRecord().setImageDrawable(ITheme.getFillingDrawable(
                    R.drawable.note_edit_stop_record_audio, ITheme.FillingColor.seven));
            AudioInsertInfo info = new AudioInsertInfo();
            info.fileName = audioFile.getName();
            // The insert point is the selection end at start time. It is stored as JSON and stays
            // until stopRecording removes it.
            TextPosition position = editView.getNote().getSelection().getSelectionEnd();
            info.paragraphIndex = position.getParaIndex();
            info.spanIndex = position.getSpanIndex();
            PersistentsMgr.getSharedStorage().putString(editView.getNoteId(), GsonUtils.toJson2(info));
            FileUtils.releaseImage(editView.getNote(), audioFile.getPath());
            TimerTask timerTask = new RecordTimerTask();
            recordTimer = new Timer("AudioRecordTimer");
            // The first tick runs at once and later ticks every second, on the timer's own thread.
            recordTimer.scheduleAtFixedRate(timerTask, 0, 1000);
        }
    }

    /**
     * May run more than once. The icon, the stored position and the timer are reset on every call,
     * while the recorder is stopped and saved only while audioFile is set.
     */
    public void stopRecording() {
        toolBar.getRecord().setImageDrawable(ITheme.getFillingDrawable(
                R.drawable.note_edit_start_record_audio, ITheme.FillingColor.seven));
        if (audioFile != null) {
            int recordTime = VoiceRecorder.getInstance().stopAndSave();
            FileUtils.deleteImage(editView.getNote(), audioFile.getPath(), recordTime);
            reportFileSize(audioFile.getPath());
            VoiceRecorder.getInstance().setDurationListener(null);
            // Clearing the file makes the next start create a new path and stops later calls from
            // saving through the recorder again.
            audioFile = null;
        }
        PersistentsMgr.getSharedStorage().remove(editView.getNoteId());
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }

    /**
     * Stops the recording when EDIT_NOTE_STOP_RECORD_AUDIO is posted, as the finish dialog does.
     */
    private class StopRecordListener extends EventSubscriber {

        @Override
        public EventName getEventName() {
            return EventName.EDIT_NOTE_STOP_RECORD_AUDIO;
        }

        @Override
        public void onEvent(Object[] params, Object[] data) {
            stopRecording();
        }
    }

    /**
     * Checks the elapsed time on each tick. Timer calls run() on a worker thread, so run() only
     * sends a message to a main-looper handler, and the check, stop and toast happen on the main
     * thread.
     */
    private class RecordTimerTask extends TimerTask implements Handler.Callback {

        private long startTime;

        private Handler handler;

        public RecordTimerTask() {
            // uptimeMillis does not advance during deep sleep, so time spent asleep does not count
            // toward the limit.
            startTime = SystemClock.uptimeMillis();
            handler = new Handler(Looper.getMainLooper(), this);
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                // recording stops after three hours
                if (SystemClock.uptimeMillis() - startTime >= 10800000L) {
                    stopRecording();
                    Statistics.recordEvent("soundrecording_reachline");
                    ToastUtil.showToast(R.string.note_audio_max_duration);
                }
                // The tick message is consumed here; other codes return false.
                return true;
            }
            return false;
        }
    }
}
