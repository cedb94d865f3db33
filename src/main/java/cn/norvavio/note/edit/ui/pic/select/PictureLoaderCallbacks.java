/*
 * Drives the MediaStore image query through the Activity's LoaderManager and hands each resulting
 * cursor to a CursorListener. startLoader registers this object under a fixed loader id,
 * onCreateLoader builds a PictureCursorLoader, and onLoadFinished and onLoaderReset pass the
 * cursor, or null on reset, to the listener. The Activity is held only weakly, and each callback
 * returns early once it has been collected.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;

public class PictureLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One fixed id, so startLoader reuses an existing loader and stopLoader destroys that same
     * one.
     */
    private static final int LOADER_ID = 2;
    /**
     * Columns both queried and used for the placeholder rows; MergeCursor needs them to match.
     */
    public static final String[] PROJECTION = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME
    };

    private WeakReference<Activity> activityRef;
    private LoaderManager loaderManager;
    private CursorListener listener;

    public PictureLoaderCallbacks(Activity activity, CursorListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        loaderManager = activity.getLoaderManager();
    }

    public void startLoader() {
        Bundle args = new Bundle();
        loaderManager.initLoader(LOADER_ID, args, this);
    }

    public void stopLoader() {
        loaderManager.destroyLoader(LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = activityRef.get();
        if (context == null) {
            return null;
        }
        // Adds a limit query parameter of 22 to the images URI.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "22")
                .build();
        return new PictureCursorLoader(
                context,
                uri,
                PROJECTION,
                MediaStore.Images.ImageColumns.SIZE + " > ? or " + MediaStore.Images.ImageColumns.SIZE + " is null",
                new String[]{"0"},
                MediaStore.Images.ImageColumns._ID + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Context ctx = activityRef.get();
        if (ctx == null) {
            return;
        }
        listener.onCursorLoaded(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Context ctx = activityRef.get();
        if (ctx == null) {
            return;
        }
        // Null tells the listener to let go of the old cursor before the loader releases it.
        listener.onCursorLoaded(null);
    }

    public interface CursorListener {
        void onCursorLoaded(Cursor newCursor);
    }
}
