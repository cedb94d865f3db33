/*
 * Wraps one AudioPlayer behind a shared instance and relays its events to a single Listener. The
 * player is created lazily by seekTo or setFile, and play throws until one of them has run, or
 * again after release. Progress ticks come from the player's timer thread and are posted to the
 * main looper. State, duration, error and completion events are forwarded on whatever thread
 * raised them. The tag marks what the current playback belongs to and is cleared when playback
 * completes, fails, is stopped or is released.
 */
package cn.norvavio.note.base.cache;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.norvavio.note.base.cache.AudioPlayer.Listener;

import java.io.File;

public class AudioController {
    private Listener listener;
    private static AudioController instance;
    private AudioPlayer player;
    private Object tag;
    /**
     * Bound to the main looper so that progress callbacks reach the listener on the main thread.
     */
    private Handler handler;

    public AudioController(){
        handler = new Handler(Looper.getMainLooper());
    }

    private void dispatchProgress(int curr, int total){
        if (listener != null){
            listener.onProgress(curr, total);
        }
    }

    private void dispatchDuration(int duration){
        if (listener != null){
            listener.onDuration(duration);
        }
    }

    private void dispatchState(int state){
        if (listener != null){
            listener.onStateChanged(state);
        }
    }

    public static AudioController getInstance() {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }

    /**
     * Creates the player once and wires its events to the dispatch methods; later calls keep the
     * same player and its listener.
     */
    private void ensurePlayer(){
        if (player == null){
            player = new AudioPlayer();
            player.setListener(new AudioPlayer.Listener() {

                @Override
                public void onStateChanged(int state) {
                    dispatchState(state);
                }

                @Override
                public void onProgress(final int curr, final int total) {
                    // onProgress arrives on the player's scheduled executor thread, so it is
                    // re-posted to the main looper before it reaches the listener.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dispatchProgress(curr, total);
                        }
                    });
                }

                @Override
                public void onError2() {
                    dispatchError();
                }

                @Override
                public void onDuration(int duration) {
                    dispatchDuration(duration);
                }

                @Override
                public void onCompletion2() {
                    dispatchCompletion();
                }

            });
        }
    }

    private void dispatchCompletion() {
        tag = null;
        if (listener != null) {
            listener.onCompletion2();
        }

    }

    private void dispatchError() {
        tag = null;
        if (listener != null) {
            listener.onError2();
        }

    }

    /**
     * Opens a throwaway MediaPlayer only to read the length in milliseconds. MediaPlayer.create
     * returns null when the file cannot be prepared, which gives 0, as do an empty path and any
     * exception.
     */
    public int getDuration(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) return 0;
        int duration = 0;
        try {
            MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(new File(filePath)));
            if (mp == null) return 0;
            duration = mp.getDuration();
            mp.release();
        }catch(Exception e){
            e.printStackTrace();
        }
        return duration;
    }

    public AudioController seekTo(int msec) {
        ensurePlayer();
        player.seekTo(msec);
        return this;
    }

    public AudioController setFile(File file) {
        ensurePlayer();
        // Pausing first also shuts down the player's progress timer, so no ticks from the old file
        // arrive after the switch.
        if (isPlaying()) {
            player.pause();
        }
        player.setFile(file);
        return this;
    }

    public AudioController setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void release() {
        stopIfPlaying();
        if (player!=null) {
            player.release();
            player = null;
        }
        // Drops progress posts that are still queued, so a listener set after release gets no
        // ticks from the old player.
        handler.removeCallbacksAndMessages(null);
        listener = null;
        tag = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isPlayingFile(String file){
        boolean isPlaying = false;
        try{
            // An exception from the player is swallowed and reported as not playing.
            isPlaying = (player != null && player.isPlayingFile(file));
        }catch (Exception e){

        }
        return isPlaying;
    }

    public Listener getListener() {
        return listener;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isPlaying(){
        boolean isPlaying = false;
        try{
            isPlaying = (player != null && player.isPlaying());
        }catch (Exception e){

        }
        return isPlaying;
    }

    /**
     * Pauses rather than stops, so the prepared file stays loaded and a later play resumes from
     * the same position.
     */
    public void stopIfPlaying(){
        if (isPlaying()){
            player.pause();
        }
        tag = null;
    }

    public void play() {
        if (isPlaying()){
            return;
        }

        if (player != null) {
            player.play();
        } else {
            throw new IllegalStateException("call loadMedia() first");
        }
    }
}
