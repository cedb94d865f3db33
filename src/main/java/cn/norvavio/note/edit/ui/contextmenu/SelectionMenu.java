/*
 * Shows a popup menu over a text selection in the note editor, with copy, cut, a
 * bold/italic/underline entry and select-all. createView inflates the layout, points every item at
 * one shared click listener and applies the base styling. A tap sends a command string through the
 * editor's command center, records a statistics event for three of the four items, and then
 * dismisses the menu. show drops any request that arrives within 200 ms of the last dismiss, and
 * onBeforeShow hides select-all while the note's selection reports canUndo.
 */
package cn.norvavio.note.edit.ui.contextmenu;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.edit.NoteEditView;

public class SelectionMenu extends PopupMenuBase {
    /**
     * Assigned in initViews, together with its label styling.
     */
    TextView biuView;
    /**
     * Created lazily and shared by all four items, so onClick has to tell the items apart by view
     * id.
     */
    private View.OnClickListener clickListener;

    public SelectionMenu(Context context, NoteEditView editor) {
        super(context, editor);
    }

    @Override
    View createView() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.note_edit_selection_menu, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView copyView = view.findViewById(R.id.note_edit_copy);
        copyView.setOnClickListener(getClickListener());
        TextView cutView = view.findViewById(R.id.note_edit_cut);
        cutView.setOnClickListener(getClickListener());

        TextView selectAllView = view.findViewById(R.id.note_edit_selectall);
        selectAllView.setOnClickListener(getClickListener());

        biuView = view.findViewById(R.id.note_edit_biu);
        biuView.setOnClickListener(getClickListener());

        // Show the "BIU" label as bold, italic and underlined letters
        Spannable mySpannable = Spannable.Factory.getInstance().newSpannable(biuView.getText());
        // Styling runs only for a label of exactly three characters: char 0 bold, char 1 italic,
        // char 2 underlined. A label of any other length stays plain.
        if (mySpannable.length() == 3){
            StyleSpan b = new StyleSpan(Typeface.BOLD);
            mySpannable.setSpan(b, 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan i = new StyleSpan(Typeface.ITALIC);
            mySpannable.setSpan(i, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan u = new UnderlineSpan();
            mySpannable.setSpan(u, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // SPANNABLE keeps the spans that were just set when the TextView stores the text.
            biuView.setText(mySpannable, TextView.BufferType.SPANNABLE);
        }
        styleItem(copyView);
        styleItem(cutView);
        styleItem(biuView);
        styleItem(selectAllView);
        styleText(copyView);
        styleText(cutView);
        styleText(biuView);
        styleText(selectAllView);
        styleDivider(view.findViewById(R.id.note_edit_cut_left_divider));
        styleDivider(view.findViewById(R.id.note_edit_biu_left_divider));
        styleDivider(view.findViewById(R.id.note_edit_selectall_left_divider));
        styleBackground(view);
    }

    @Override
    public void show() {
        // Math.abs also treats a dismiss time slightly in the future as recent. Example: dismissed
        // at 1000 ms and asked to show at 1150 ms gives 150 < 200, so nothing is shown.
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
                    if (v.getId() == R.id.note_edit_copy) {
                        editor.getCommandCenter().dispatchCommand("ID_COPY");
                        Statistics.recordEvent("edit_menu_copy");
                    } else if (v.getId() == R.id.note_edit_cut) {
                        editor.getCommandCenter().dispatchCommand("ID_CUT");
                        Statistics.recordEvent("edit_menu_cut");
                    } else if (v.getId() == R.id.note_edit_biu) {
                        // Unlike the other items, this one records no statistics event.
                        editor.getCommandCenter().dispatchCommand("ID_BIU");
                    } else if (v.getId() == R.id.note_edit_selectall) {
                        editor.getCommandCenter().dispatchCommand("ID_SELECT_ALL");
                        Statistics.recordEvent("edit_menu_select_all");
                    }
                    // Runs after every click, including one whose id matches no branch.
                    dismiss();
                }
            };
        }
        return clickListener;
    }

    @Override
    protected void onBeforeShow() {
        // canUndo true gives GONE, false gives VISIBLE. The item and its left divider switch
        // together so that no divider is left hanging.
        int visibility = editor.getNote().getSelection().canUndo() ? View.GONE : View.VISIBLE;
        contentView.findViewById(R.id.note_edit_selectall).setVisibility(visibility);
        contentView.findViewById(R.id.note_edit_selectall_left_divider).setVisibility(visibility);
    }
}
