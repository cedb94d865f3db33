/*
 * Callback receiving a total and a current size; VoiceRecorder fills both with the output file's
 * length.
 */
package cn.norvavio.note.base.cache.listener;

/**
 * Told when a recording reaches its size or time limit.
 */
public interface ProgressListener {
    void onProgress(int totalSize, int currentSize);
}
