/*
 * Plays one audio file with an Android MediaPlayer and reports events to a Listener. setFile
 * prepares the file synchronously and then reports its duration. play starts playback together
 * with a one-second progress timer on its own thread, and pause or completion shuts that timer
 * down. The state codes sent are 0 on start, 1 on pause and 3 on completion. The MediaPlayer is
 * created on the first successful prepare, then reset and reused for later files until release.
 */
package cn.norvavio.note.base.cache;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;

import cn.norvavio.note.base.AppBase;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {
    public interface Listener {
        public void onStateChanged(int state);
        public void onError2();
        public void onDuration(int duration);
        public void onProgress(int curr, int total);
        public void onCompletion2();
    }

    private File file;
    private MediaPlayer player;
    private Listener listener;
    private ScheduledExecutorService progressExecutor;
    private Runnable progressTask;

    /**
     * Shuts the timer down and interrupts a running tick, and does nothing more when no timer is
     * running. With callListener set, it reports a position equal to the duration so that a
     * progress bar ends full, e.g. onProgress(5000, 5000) for a five-second clip, or (1, 1) when
     * there is no player.
     */
    private void stopProgressTimer(final boolean callListener) {
        if (progressExecutor != null) {
            progressExecutor.shutdownNow();
            progressExecutor = null;
            progressTask = null;
        } else {
            return;
        }

        if (callListener && listener != null) {

            int duration = 1;
            if (player != null) {
                duration = player.getDuration();
            }

            listener.onProgress(duration, duration);
        }
    }

    private void prepare() {
        // A null or missing file throws before any player is touched, and the exception reaches
        // the caller of setFile.
        boolean fileInvalid = file == null || !file.exists();
        if (fileInvalid) throw new IllegalArgumentException("mAudioFile == null or not exist");
        if (player == null) {
            MediaPlayer p;
            try {
                p = new MediaPlayer();
                p.setDataSource(AppBase.getInstance(), Uri.fromFile(file));
                p.prepare();
                // The field is set only after prepare succeeds, so a failed first load leaves
                // player null and the listeners below unattached.
                player = p;
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError2();
                }
                return;
            }

            p.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopProgressTimer(true);
                    if (listener != null) {
                        listener.onStateChanged(3);
                        listener.onCompletion2();
                    }
                }
            });

            p.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (listener != null) {
                        listener.onError2();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        } else {
            try {
                // reset returns the reused player to its idle state, which setDataSource requires.
                player.reset();
                player.setDataSource(AppBase.getInstance(), Uri.fromFile(file));
                player.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError2();
                }
            }
        }
    }

    private void notifyDuration() {
        if (player == null) return;
        int duration = player.getDuration();
        if (listener != null) {
            listener.onDuration(duration);
        }
    }

    private void startProgressTimer() {
        if (progressExecutor == null) {
            progressExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        if (progressTask == null) {
            progressTask = new Runnable() {

                @Override
                public void run() {
                    reportProgress();
                }
            };
        }
        // The first tick runs one second after the call, then one runs every second at a fixed
        // rate.
        progressExecutor.scheduleAtFixedRate(progressTask, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void reportProgress() {
        // Ticks that run while paused or after release report nothing.
        if (player != null && player.isPlaying()) {
            int c = player.getCurrentPosition();
            if (listener != null) {
                listener.onProgress(c, player.getDuration());
            }
        }
    }

    public void seekTo(int position) {
        if (player != null) player.seekTo(position);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFile(File file) {
        this.file = file;
        prepare();
        notifyDuration();
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    public boolean isPlayingFile(String file) {
        boolean isPlaying = isPlaying();
        if (!isPlaying) {
            return false;
        }
        if (this.file != null) {
            // Compares against the exact path string the File was built with, so a relative path
            // and an absolute path to the same file do not match.
            return this.file.getPath().equals(file);
        }
        return false;
    }

    public void pause() {

        if (player != null && player.isPlaying()) {
            player.pause();
            if (listener != null) listener.onStateChanged(1);
            // The timer stops without a final full-length report, so the last progress shown stays
            // near the paused position.
            stopProgressTimer(false);
        }
    }

    public void play() {
        if (player != null && !player.isPlaying()) {
            startProgressTimer();
            player.start();
            if (listener != null) listener.onStateChanged(0);
        }
    }

    public void release() {
        // The file and listener are kept, so a later setFile builds a fresh MediaPlayer through
        // prepare.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
