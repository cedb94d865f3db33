/*
 * Runs the CursorLoader query on a background thread and wraps the result so the grid shows a
 * camera cell first and a more cell last. The two extra rows are MatrixCursors over the same
 * PROJECTION as the query, carrying ids -2 and -3 that PictureAdapter.bindView checks for.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

public class PictureCursorLoader extends CursorLoader {

    public PictureCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();

        // placeholder rows: camera first, "more" last
        MatrixCursor cameraCursor = new MatrixCursor(PictureLoaderCallbacks.PROJECTION);
        cameraCursor.addRow(new Object[]{Long.valueOf(-2L), "NAME_CAMERA"});
        MatrixCursor moreCursor = new MatrixCursor(PictureLoaderCallbacks.PROJECTION);
        moreCursor.addRow(new Object[]{Long.valueOf(-3L), "NAME_MORE"});

        // MergeCursor joins the rows in array order, so every real image sits one position after
        // its place in the query.
        return new MergeCursor(new Cursor[]{cameraCursor, cursor, moreCursor});
    }
}
