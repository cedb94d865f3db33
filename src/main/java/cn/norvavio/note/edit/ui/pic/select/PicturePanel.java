/*
 * Compound view that hosts the picture grid inside the inflated panel layout and themes its
 * background and divider. The constructor links the adapter to the loader callbacks so each loaded
 * cursor is swapped into the grid; startLoading and stopLoading start and destroy that loader, and
 * grid clicks go to a listener the caller supplies.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;

public class PicturePanel extends FrameLayout {

    GridView gridView;
    View panelView;
    PictureLoaderCallbacks loader;
    PictureAdapter adapter;

    public PicturePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        panelView = inflater.inflate(LayoutRes.note_edit_picture_panel_layout, this);
        gridView = (GridView) findViewById(IdRes.gridView);
        adapter = new PictureAdapter(context, null, gridView);
        gridView.setAdapter(adapter);

        int color = ITheme.getColor(ColorRes.public_background_color, ITheme.FillingColor.five);

        gridView.setBackgroundColor(color);

        // The context must be an Activity because the callbacks need its LoaderManager; any other
        // context fails this cast.
        loader = new PictureLoaderCallbacks((Activity) context, new PictureLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor newCursor) {
                // Replaces the adapter's data, including with null on loader reset, and refreshes
                // the grid.
                adapter.swapCursor(newCursor);
            }
        });

        int dividerColor = ITheme.getColor(ColorRes.note_edit_format_list_divider_color, ITheme.FillingColor.three);

        View divider = panelView.findViewById(IdRes.note_edit_picture_panel_divider);
        divider.setBackgroundColor(dividerColor);
    }

    public void startLoading() {
        loader.startLoader();
    }

    public void stopLoading() {
        loader.stopLoader();
    }

    /**
     * The listener can pass the clicked position to PictureAdapter.getCursorItemId to tell the
     * camera and more cells from real images.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }
}
