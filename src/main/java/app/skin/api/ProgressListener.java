/*
 * Callback for progress reported as current out of total, passed through to downloads.
 */
package app.skin.api;

public interface ProgressListener {
	void onProgress(long current, long total);
}
