/*
 * Fills a four-column GridView with square thumbnails from a MediaStore image cursor. newView
 * inflates a cell and stores a ViewHolder in its tag; bindView reads the row's _ID, sizes the cell
 * from the grid's width, and either shows a themed preset icon for the placeholder ids -2 and -3
 * or loads the image through Glide. The static helpers turn a grid position into that _ID and an
 * _ID into a content URI.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

public class PictureAdapter extends CursorAdapter {

    /**
     * Grid whose width and padding decide the thumbnail size in bindView.
     */
    private GridView gridView;
    /**
     * Pixel gap between columns, read once from a dimension resource.
     */
    private int spacing;

    public PictureAdapter(Context context, Cursor c, GridView gridView) {
        // The cursor may be null until the first load finishes; the true flag turns on
        // CursorAdapter's auto-requery.
        super(context, c, true);
        this.gridView = gridView;
        spacing = context.getResources().getDimensionPixelSize(Dimens.note_edit_bottom_panel_gridview_space);
    }


    /**
     * Returns the _ID of the row at position, or -1 when position is outside 0..count-1; callers
     * can compare the result with -2 and -3 to spot the camera and more cells.
     */
    public static final long getCursorItemId(AdapterView adapterView, int position) {
        final int count = adapterView.getCount();

        if (position >= 0 && position < count) {
            Cursor adapter = (Cursor) adapterView.getItemAtPosition(position);
            int columnIndex = adapter.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            return adapter.getLong(columnIndex);
        }

        return -1L;
    }

    /**
     * Appends the _ID to the external images URI, so id 42 yields that content URI ending in /42.
     */
    public static Uri getImageUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();

        int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        long itemId = cursor.getLong(idIndex);
        int width = gridView.getWidth();
        // Before the grid's first layout its width is 0, so the screen width stands in.
        if (width == 0) {
            width = DisplayUtil.getScreenWidth(context);
        }
        // Example: width 1080, padding 20 + 20 and spacing 8 give (1080 - 40 - 24) / 4 = 254
        // pixels per square cell.
        int widthR = gridView.getPaddingLeft() + gridView.getPaddingRight();
        // four columns separated by three spacings
        int widthDisplay = (width - widthR - 3 * spacing) / 4;
        // Each branch sets the visibility of both ImageViews because recycled views would
        // otherwise keep the previous row's state.
        if (itemId == -2) {
            // camera placeholder row
            vh.imageView.setVisibility(View.INVISIBLE);
            vh.presetImageView.setVisibility(View.VISIBLE);
            // The minimum size makes the icon cell as large as the thumbnail cells.
            vh.presetImageView.setMinimumWidth(widthDisplay);
            vh.presetImageView.setMinimumHeight(widthDisplay);
            vh.presetImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable drawable = ITheme.getDrawable(DrawableRes.note_edit_picture_camera, ITheme.FillingColor.six);
            vh.presetImageView.setImageDrawable(drawable);
        } else if (itemId == -3) {
            // "more" placeholder row
            vh.imageView.setVisibility(View.INVISIBLE);
            vh.presetImageView.setVisibility(View.VISIBLE);
            vh.presetImageView.setMinimumWidth(widthDisplay);
            vh.presetImageView.setMinimumHeight(widthDisplay);
            vh.presetImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable drawable = ITheme.getDrawable(DrawableRes.note_edit_picture_more, ITheme.FillingColor.six);
            vh.presetImageView.setImageDrawable(drawable);
        } else {
            vh.presetImageView.setVisibility(View.INVISIBLE);
            vh.imageView.setVisibility(View.VISIBLE);
            Uri uri = getImageUri(itemId);
            // Glide crops the image to a widthDisplay square, shows a themed placeholder while
            // loading and a themed missing-image drawable if the load fails.
            DrawableTypeRequest<Uri> load = Glide.with(context).load(uri);
            load.centerCrop();
            load.override(widthDisplay, widthDisplay);
            load.placeholder(ITheme.getDrawable(DrawableRes.note_edit_picture_drawable, ITheme.FillingColor.one));
            load.error(ITheme.getDrawable(DrawableRes.note_edit_image_no_exist, ITheme.FillingColor.five));
            load.into(vh.imageView);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates without a parent; the ViewHolder kept in the tag spares bindView any further
        // findViewById calls, and both ImageViews get the same themed background.
        View view = inflater.inflate(LayoutRes.note_edit_picture_item, null);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        int color = ITheme.getColor(ColorRes.note_edit_picture_preset_item_bg_color, ITheme.FillingColor.one);
        viewHolder.imageView.setBackgroundColor(color);
        viewHolder.presetImageView.setBackgroundColor(color);
        return view;
    }

    private static class ViewHolder {

        ImageView imageView;
        ImageView presetImageView;

        public ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(IdRes.image_view);
            presetImageView = (ImageView) view.findViewById(IdRes.image_view_preset);
        }
    }
}
