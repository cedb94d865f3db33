/*
 * Shows a copy/cut/delete/select-all popup and sends the chosen action to the editor's command
 * center as a command string. PopupMenuBase.show() inflates the layout once via createView();
 * setupButtons() then attaches the shared listener and applies theme colors. onBeforeShow() is
 * rerun on each show to hide select-all in preview mode. Every tap records a statistics event and
 * closes the popup.
 */
package cn.norvavio.note.edit.ui.contextmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;
import cn.norvavio.note.edit.NoteEditView;

public class ImageContextMenu extends PopupMenuBase {

    public ImageContextMenu(Context context, NoteEditView editor) {
        super(context, editor);
    }

    /**
     * All four buttons get the same listener instance. The divider ids are looked up in the same
     * content view and themed once here, not on every show.
     */
    private void setupButtons(View contentView) {
        TextView copy = (TextView) contentView.findViewById(IdRes.note_edit_copy);
        copy.setOnClickListener(getClickListener());

        TextView cut = (TextView) contentView.findViewById(IdRes.note_edit_cut);
        cut.setOnClickListener(getClickListener());

        TextView delete = (TextView) contentView.findViewById(IdRes.note_edit_delete);
        delete.setOnClickListener(getClickListener());

        TextView selectAll = (TextView) contentView.findViewById(IdRes.note_edit_selectall);
        selectAll.setOnClickListener(getClickListener());

        styleItem(copy);
        styleItem(cut);
        styleItem(delete);
        styleItem(selectAll);


        styleText(copy);
        styleText(cut);
        styleText(delete);
        styleText(selectAll);

        styleDivider(contentView.findViewById(IdRes.note_edit_cut_left_divider));
        styleDivider(contentView.findViewById(IdRes.note_edit_delete_left_divider));
        styleDivider(contentView.findViewById(IdRes.note_edit_selectall_left_divider));

        styleBackground(contentView);
    }

    private View.OnClickListener clickListener;

    /**
     * Created once on demand and kept in clickListener, so setupButtons() attaches a single shared
     * object.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String event = null;
                    // Branches on view id. Each branch sends one command and logs one event name;
                    // delete logs the same event name as the audio menu's delete.
                    if (v.getId() == IdRes.note_edit_copy) {
                        editor.getCommandCenter().dispatchCommand("ID_COPY");
                        Statistics.recordEvent(event = "edit_menu_copy");
                    } else if (v.getId() == IdRes.note_edit_cut) {
                        editor.getCommandCenter().dispatchCommand("ID_CUT");
                        Statistics.recordEvent(event = "edit_menu_cut");

                    } else if (v.getId() == IdRes.note_edit_delete) {
                        editor.getCommandCenter().dispatchCommand("ID_DELETE");
                        Statistics.recordEvent(event = "edit_menu_delete_pic");
                    } else if (v.getId() == IdRes.note_edit_selectall) {
                        editor.getCommandCenter().dispatchCommand("ID_SELECT_ALL");
                        Statistics.recordEvent(event = "edit_menu_select_all");
                    }
                    // Closes the menu after every click, even when no id matched.
                    dismiss();
                }
            };
        }
        return clickListener;
    }

    @Override
    View createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; the root becomes the PopupWindow content in show().
        View contentView = inflater.inflate(LayoutRes.note_edit_image_menu, null);
        setupButtons(contentView);
        return contentView;
    }

    @Override
    protected void onBeforeShow() {
        // Evaluated on every show, before measuring, so a hidden select-all is also left out of
        // the popup width.
        int selectall = editor.isPreviewMode() ? View.GONE : View.VISIBLE;
        contentView.findViewById(IdRes.note_edit_selectall).setVisibility(selectall);
        contentView.findViewById(IdRes.note_edit_selectall_left_divider).setVisibility(selectall);
    }

}
