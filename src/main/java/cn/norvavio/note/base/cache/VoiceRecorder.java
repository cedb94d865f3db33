/*
 * Singleton wrapper around one MediaRecorder that records from the microphone into a file. start
 * configures and starts the recorder, records the start time and schedules a tick on the main
 * looper; the tick reports elapsed seconds each second until the recorder is cleared. stopAndSave
 * stops and releases the recorder and returns the elapsed milliseconds, and isRecordingTo lets
 * callers check which file is being written. A non-null recorder is the only recording state, and
 * outputFile is set exactly while it is.
 */
package cn.norvavio.note.base.cache;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.norvavio.note.base.cache.listener.ProgressListener;

import java.io.File;
import java.io.IOException;

/**
 * One shared MediaRecorder for the note's audio paragraphs. The callers name the file .mp3, which
 * MediaRecorder cannot encode, so the audio is AAC in an MPEG-4 container under that name.
 * While recording, the duration listener hears the elapsed seconds once a second.
 */
public class VoiceRecorder {
    public interface DurationListener {
        void onDurationChanged(int duration);
    }

    private static VoiceRecorder instance;

    /**
     * Bound to the main looper, so the duration ticks run on the main thread whatever thread
     * starts recording.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File outputFile;
    private long startTime;
    private DurationListener durationListener;
    private ProgressListener progressListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Ends the tick chain once recording has stopped, in case a tick was already queued.
            if (recorder == null) {
                return;
            }
            if (durationListener != null) {
                durationListener.onDurationChanged(getSeconds());
            }
            handler.postDelayed(this, 1000);
        }
    };

    public static synchronized VoiceRecorder getInstance() {
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    /**
     * Starts recording into file; false when the microphone or the file cannot be used.
     */
    public boolean start(Activity activity, File file, boolean append) {
        // A second start while recording returns false and leaves the running recording alone.
        if (recorder != null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // Creates missing directories so setOutputFile gets a path that can be written.
            parent.mkdirs();
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        if (progressListener != null) {
                            // Both sizes are the file's current length, which tells the listener
                            // the limit was reached.
                            progressListener.onProgress((int) outputFile.length(), (int) outputFile.length());
                        }
                    }
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            return false;
        }
        recorder = mediaRecorder;
        outputFile = file;
        startTime = SystemClock.elapsedRealtime();
        // The first tick comes after one second and reports 1.
        handler.postDelayed(tick, 1000);
        return true;
    }

    private int getSeconds() {
        // Truncates, so 2.9 seconds reads as 2.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    /**
     * Stops and keeps the file; returns the recorded length in milliseconds, the unit of the audio
     * paragraph's duration (0 when not recording).
     */
    public int stopAndSave() {
        if (recorder == null) {
            return 0;
        }
        // Measured from the clock rather than the file, e.g. 65400 for a recording of 65.4
        // seconds.
        int millis = (int) (SystemClock.elapsedRealtime() - startTime);
        handler.removeCallbacks(tick);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded yet
        }
        // Release runs even when stop threw, so the microphone is freed in that case too.
        recorder.release();
        recorder = null;
        outputFile = null;
        return millis;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean isRecordingTo(String path) {
        // Matches the absolute path or only the file name; outputFile is non-null whenever
        // recorder is.
        return recorder != null && path != null
                && (path.equals(outputFile.getAbsolutePath()) || path.equals(outputFile.getName()));
    }

    public void release() {
        // Also clears both listeners, unlike stopAndSave.
        stopAndSave();
        durationListener = null;
        progressListener = null;
    }

    public DurationListener getDurationListener() {
        return durationListener;
    }

    public void setDurationListener(DurationListener listener) {
        this.durationListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }
}
