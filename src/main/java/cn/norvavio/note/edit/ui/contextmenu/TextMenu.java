/*
 * Shows a popup menu in the note editor with select, paste and select-all. It is built the same
 * way as the selection menu: the layout is inflated and styled, and all items share one lazily
 * created listener. That listener dispatches a command, records an event and dismisses the menu.
 * Reopening is blocked for 200 ms after a dismiss, and select-all is shown only when
 * FileUtils.isCurrentItemValid reports false for the current note.
 */
package cn.norvavio.note.edit.ui.contextmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.util.FileUtils;

public class TextMenu extends PopupMenuBase {
    /**
     * Kept as a field so onBeforeShow can change its visibility. It is null until initViews runs.
     */
    private TextView selectAllView;
    private View.OnClickListener clickListener;

    public TextMenu(Context context, NoteEditView editor) {
        super(context, editor);
    }

    @Override
    View createView() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.note_edit_text_menu, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView selectView = view.findViewById(R.id.note_edit_select);
        selectView.setOnClickListener(getClickListener());
        TextView pasteView = view.findViewById(R.id.note_edit_paste);
        pasteView.setOnClickListener(getClickListener());
        selectAllView = view.findViewById(R.id.note_edit_selectall);
        selectAllView.setOnClickListener(getClickListener());
        styleItem(selectView);
        styleItem(pasteView);
        styleItem(selectAllView);
        styleText(selectView);
        styleText(pasteView);
        styleText(selectAllView);
        styleDivider(view.findViewById(R.id.note_edit_text_menu_divider1));
        styleDivider(view.findViewById(R.id.note_edit_text_menu_divider2));
        styleBackground(view);
    }

    @Override
    public void show() {
        // Ignores a show request made less than 200 ms after the last dismiss. The gap is measured
        // as an absolute difference.
        if (Math.abs(System.currentTimeMillis() - lastDismissTime) < 200) {
            return;
        }
        super.show();
    }

    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each branch sends its own command string and records a matching statistics
                    // event.
                    if (v.getId() == R.id.note_edit_select) {
                        editor.getCommandCenter().dispatchCommand("ID_SELECT");
                        Statistics.recordEvent("edit_menu_select");
                    } else if (v.getId() == R.id.note_edit_selectall) {
                        editor.getCommandCenter().dispatchCommand("ID_SELECT_ALL");
                        Statistics.recordEvent("edit_menu_select_all");
                    } else if (v.getId() == R.id.note_edit_paste) {
                        editor.getCommandCenter().dispatchCommand("ID_PASTE");
                        Statistics.recordEvent("edit_menu_paste");
                    }
                    // The menu closes after any click, whichever branch ran.
                    dismiss();
                }
            };
        }
        return clickListener;
    }

    @Override
    protected void onBeforeShow() {
        // Skips the visibility update if the views have not been built yet.
        if (selectAllView != null) {
            boolean isTxt = !FileUtils.isCurrentItemValid(editor.getNote());
            // Example: isCurrentItemValid returning true makes isTxt false, so select-all is GONE.
            selectAllView.setVisibility(isTxt ? View.VISIBLE : View.GONE);
        }
    }
}
