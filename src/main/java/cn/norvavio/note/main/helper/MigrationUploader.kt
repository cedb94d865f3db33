/*
 * Sends a zipped export to the server through MigrationApiClient and drives a
 * MigrationProgressDialog from the client's progress callbacks. There are three ways to send it:
 * in one request, as a fresh chunked upload, or by resuming a saved chunked upload. Each entry
 * point first resets the shared timing and throttle fields. On every callback it turns bytes into
 * a per-mille value, posts dialog updates on the UI thread only while the activity is alive, and
 * refreshes an estimated time left. The chunked paths also save each newly completed chunk count
 * to the StateStore, and resumeChunkedUpload is handed a state of that kind.
 */
package cn.norvavio.note.main.helper

import android.app.Activity
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class MigrationUploader(private val stateStore: StateStore) {

    companion object {
        private const val PROGRESS_UPDATE_INTERVAL_MS = 200L
        private const val UI_UPDATE_INTERVAL_MS = 3_000L
        private const val ETA_MIN_ELAPSED_MS = 2_000L
    }

    /**
     * All three upload methods share these fields, and resetState clears them at the start of each
     * one. Without that, throttling and the ETA would carry over from the previous upload.
     */
    @Volatile private var startTime = 0L
    @Volatile private var lastUiUpdateTime = 0L
    @Volatile private var lastProgressTime = 0L
    /**
     * These are the bytes already on the server when this run began. Subtracting them keeps
     * earlier chunks out of the speed estimate.
     */
    @Volatile private var baseBytes = 0L
    @Volatile private var lastPercent = -1
    private var lastStatus = -1

    private fun resetState(bytes: Long) {
        startTime = System.currentTimeMillis()
        lastUiUpdateTime = 0L
        lastProgressTime = 0L
        lastPercent = -1
        // Setting this to -1 makes the first callback of the new upload save its state, even when
        // its chunk count equals the previous run's last one.
        lastStatus = -1
        baseBytes = bytes.coerceAtLeast(0)
    }

    // Persists the upload state only when the completed chunk count changes
    private fun updateStatus(userId: String, progress: MigrationApiClient.ChunkedUploadProgress, zipPath: String, sessionId: String?) {
        // Repeated callbacks within the same chunk are skipped, so the store is written once per
        // chunk count rather than on every byte update.
        if (progress.completedChunks == lastStatus) return
        lastStatus = progress.completedChunks
        stateStore.saveState(userId, progress.uploadId, zipPath, progress.totalChunks, progress.completedChunks, sessionId)
    }

    private fun shouldUpdatePercent(percent: Int): Boolean {
        // A changed per-mille value is always shown. An unchanged one is reported again at most
        // every 200 ms.
        if (percent != lastPercent) {
            lastPercent = percent
            lastProgressTime = System.currentTimeMillis()
            return true
        }
        val now = System.currentTimeMillis()
        if (now - lastProgressTime >= PROGRESS_UPDATE_INTERVAL_MS) {
            lastProgressTime = now
            return true
        }
        return false
    }

    // Estimates the remaining time from the average throughput since the last reset
    private fun notifyProgress(activityRef: WeakReference<Activity>, dialog: MigrationProgressDialog, bytesDone: Long, totalBytes: Long) {
        val now = System.currentTimeMillis()
        // At most one estimate is made every 3 s. The first check passes because lastUiUpdateTime
        // starts at 0.
        if (now - lastUiUpdateTime < UI_UPDATE_INTERVAL_MS) return

        val elapsed = now - startTime
        val transferred = bytesDone - baseBytes
        // No estimate is made in the first 2 s of a run or before any new bytes arrive. The byte
        // check also keeps the speed from being zero or negative.
        if (elapsed < ETA_MIN_ELAPSED_MS || transferred <= 0) return

        val speed = transferred.toDouble() * 1000 / elapsed
        if (speed <= 0) return

        // The result is in seconds and is at least 1. For example, 2,000,000 new bytes in 4,000 ms
        // gives 500,000 B/s, and 4,000,000 bytes left then gives an ETA of 8.
        val eta = ((totalBytes - bytesDone) / speed).toInt().coerceAtLeast(1)
        // This is stamped only once an estimate exists, so the early returns above don't delay the
        // next attempt.
        lastUiUpdateTime = now

        val activity = activityRef.get()
        // The activity is checked before posting and again inside the runnable, because it can
        // finish or be collected between the post and the run.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread {
            val current = activityRef.get() ?: return@runOnUiThread
            if (!current.isFinishing && !current.isDestroyed) {
                dialog.updateEstimatedTime(eta)
            }
        }
    }

    @Throws(
        MigrationApiClient.MigrationApiException::class,
        MigrationApiClient.UploadExpiredException::class,
        IOException::class,
        JSONException::class
    )
    fun uploadChunked(activityRef: WeakReference<Activity>, dialog: MigrationProgressDialog, zipFile: File, userId: String, sessionId: String?): String {
        resetState(0L)
        return MigrationApiClient.chunkedUpload(zipFile, sessionId) { progress ->
            updateStatus(userId, progress, zipFile.absolutePath, sessionId)
            if (progress.totalBytes > 0) {
                // Progress is in per-mille against a maximum of 1000; for example, 512 of 2048
                // bytes gives 250. The totalBytes guard above prevents a division by zero.
                val percent = (progress.bytesWritten * 1000 / progress.totalBytes).toInt()
                if (shouldUpdatePercent(percent)) {
                    val activity = activityRef.get()
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        activity.runOnUiThread {
                            val current = activityRef.get() ?: return@runOnUiThread
                            if (!current.isFinishing && !current.isDestroyed) dialog.updateProgress(percent, 1000)
                        }
                    }
                }
                notifyProgress(activityRef, dialog, progress.bytesWritten, progress.totalBytes)
            }
        }
    }

    @Throws(
        MigrationApiClient.MigrationApiException::class,
        IOException::class,
        JSONException::class
    )
    /**
     * This single-request path saves no chunk state, so nothing is written to the StateStore for a
     * later resume.
     */
    fun uploadDirect(activityRef: WeakReference<Activity>, dialog: MigrationProgressDialog, zipFile: File, sessionId: String?): String {
        resetState(0L)
        return MigrationApiClient.importZip(zipFile, sessionId) { bytesWritten, totalBytes ->
            if (totalBytes > 0) {
                val percent = (bytesWritten * 1000 / totalBytes).toInt()
                if (shouldUpdatePercent(percent)) {
                    val activity = activityRef.get()
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        activity.runOnUiThread {
                            val current = activityRef.get() ?: return@runOnUiThread
                            if (!current.isFinishing && !current.isDestroyed) dialog.updateProgress(percent, 1000)
                        }
                    }
                }
                notifyProgress(activityRef, dialog, bytesWritten, totalBytes)
            }
        }
    }

    @Throws(
        MigrationApiClient.MigrationApiException::class,
        MigrationApiClient.UploadExpiredException::class,
        IOException::class,
        JSONException::class
    )
    fun resumeChunkedUpload(activityRef: WeakReference<Activity>, dialog: MigrationProgressDialog, state: StateStore.UploadState, zipFile: File, userId: String): String {
        // The bytes of chunks already completed become baseBytes, so the ETA's speed counts only
        // bytes sent in this run.
        resetState(MigrationApiClient.calculateUploadedBytes(zipFile.length(), state.completedChunks))
        return MigrationApiClient.resumeChunkedUpload(state.uploadId, zipFile, state.totalChunks, state.completedChunks, state.sessionId) { progress ->
            updateStatus(userId, progress, zipFile.absolutePath, state.sessionId)
            if (progress.totalBytes > 0) {
                val percent = (progress.bytesWritten * 1000 / progress.totalBytes).toInt()
                if (shouldUpdatePercent(percent)) {
                    val activity = activityRef.get()
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        activity.runOnUiThread {
                            val current = activityRef.get() ?: return@runOnUiThread
                            if (!current.isFinishing && !current.isDestroyed) dialog.updateProgress(percent, 1000)
                        }
                    }
                }
                notifyProgress(activityRef, dialog, progress.bytesWritten, progress.totalBytes)
            }
        }
    }
}
