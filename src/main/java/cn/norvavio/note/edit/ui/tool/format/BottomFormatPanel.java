/*
 * Lets the user pick a paragraph style from a list or toggle bold, italic and underline with three
 * buttons. Each tap sends a command name to the bound editor's command center, then records a
 * "note_edit_format" statistics event naming the choice. The list rows come from the entries field
 * through FormatAdapter, which draws as selected the row whose position equals selectedIndex. The
 * item-click handler and bindEditor both change that index through setSelection. bindEditor must
 * run before the panel is used, since it finds the list, attaches the adapter and listeners, and
 * applies the theme colors.
 */
package cn.norvavio.note.edit.ui.tool.format;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.NoteEditView2;

import java.util.ArrayList;

public class BottomFormatPanel extends FrameLayout {

    /**
     * One list row: styleType sets the row's font weight and size in getView and is the value
     * findStyleIndex matches, labelRes is the string shown, and commandName is dispatched when the
     * row is tapped.
     */
    private class FormatEntry {
        int styleType;
        int labelRes;
        String commandName;

        FormatEntry(int type, int labelRes, String command) {
            this.styleType = type;
            this.labelRes = labelRes;
            this.commandName = command;
        }
    }

    private class FormatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or recycles a row and sets every property on each call, so a recycled view never
         * keeps the previous row's weight, size or highlight. Type 1 gets bold 18dp, type 2 bold
         * 16dp, and every other type regular 16dp.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new FormatItemView(getContext());
            }
            FormatItemView itemView = (FormatItemView) convertView;

            // A position outside the entry list returns the view without filling it, rather than
            // indexing past the list.
            if (position < 0 || position >= entries.size()) {
                return itemView;
            }

            FormatEntry entry = entries.get(position);
            itemView.setText(entry.labelRes);
            itemView.setSelected(selectedIndex == position);

            // 标题和小标题加粗
            boolean isBold = entry.styleType == 1 || entry.styleType == 2;
            itemView.setBold(isBold);
            int textSize = entry.styleType == 1 ?
                    18 : 16;
            itemView.setTextSizeInDp(textSize);
            return itemView;
        }

    }

    NoteEditView2 editor;
    ListView listView;
    /**
     * Position of the highlighted row, or -1 when the editor's value matches no entry; it is 0,
     * the title row, until bindEditor sets it.
     */
    int selectedIndex;

    ArrayList<FormatEntry> entries = new ArrayList<FormatEntry>();
    FormatAdapter adapter = new FormatAdapter();

    /**
     * Attached only in bindEditor after editor has been set, which is why editor is used here
     * without a null check. Any other view id returns early, so no statistics event is recorded
     * for it.
     */
    private View.OnClickListener buttonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            String value = "";
            if (v.getId() == R.id.bottom_format_bold) {
                value = "bold";
                editor.getCommandCenter().dispatchCommand("ID_BOLD");
            } else if (v.getId() == R.id.bottom_format_italic) {
                value = "italic";
                editor.getCommandCenter().dispatchCommand("ID_ITALIC");
            } else if(v.getId() == R.id.bottom_format_underline) {
                value = "underline";
                editor.getCommandCenter().dispatchCommand("ID_UNDERLINE");
            } else {
                return;
            }
            Statistics.recordEventWithValue("note_edit_format", value);

        }
    };

    /**
     * Maps a style command to the short value logged with statistics, e.g. "ID_STYLE_HEADING"
     * gives "heading"; any other command, null included, gives an empty string.
     */
    private String toStyleName(String command) {
        if ("ID_STYLE_TITLE".equals(command)) {
            return "title";
        }
        if ("ID_STYLE_HEADING".equals(command)) {
            return "heading";
        }
        if ("ID_STYLE_BODY".equals(command)) {
            return "body";
        }
        if ("ID_STYLE_NUMBER_LIST".equals(command)) {
            return "number";
        }
        if ("ID_STYLE_BULLET_LIST".equals(command)) {
            return "bullet";
        }
        return "";
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores positions outside the entry list so entries.get cannot throw.
            if (position < 0 || position >= entries.size()) {
                return;
            }

            // The highlight moves even when no editor is bound; the command and the statistics
            // event are sent only when one is.
            setSelection(position);
            FormatEntry entry = entries.get(position);
            NoteEditView editor = BottomFormatPanel.this.editor;
            if (editor != null) {
                editor.getCommandCenter().dispatchCommand(entry.commandName);
                Statistics.recordEventWithValue("note_edit_format",
                        toStyleName(entry.commandName));
            }
        }
    };

    public BottomFormatPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Row order here is the list position used by selectedIndex and findStyleIndex, so
        // reordering these lines changes which row each index refers to.
        entries.add(new FormatEntry(1, R.string.note_edit_format_title, "ID_STYLE_TITLE"));
        entries.add(new FormatEntry(2, R.string.note_edit_format_heading, "ID_STYLE_HEADING"));
        entries.add(new FormatEntry(0, R.string.note_edit_format_body, "ID_STYLE_BODY"));
        entries.add(new FormatEntry(4, R.string.note_edit_format_number_list, "ID_STYLE_NUMBER_LIST"));
        entries.add(new FormatEntry(5, R.string.note_edit_format_bullet_list, "ID_STYLE_BULLET_LIST"));

    }

    /**
     * Colors the panel background, the button strip, the list and its 1-pixel dividers, and tints
     * the three button icons from the current theme. It uses listView, so it can only run after
     * bindEditor has looked the list up.
     */
    private void applyTheme() {
        setBackgroundColor(ITheme.getColor(
                R.color.note_edit_format_panel_bg_color,
                ITheme.FillingColor.five));

        int fgColor = ITheme.getColor(
                R.color.note_edit_format_panel_fg_color,
                ITheme.FillingColor.one);
        findViewById(R.id.bottom_format_biu_layout).setBackgroundColor(fgColor);
        listView.setBackgroundColor(fgColor);

        int divideColor = ITheme.getColor(
                R.color.note_edit_format_list_divider_color,
                ITheme.FillingColor.three);
        listView.setDivider(new ColorDrawable(divideColor));
        listView.setDividerHeight(1);

        findViewById(R.id.note_edit_format_panel_divider).setBackgroundColor(divideColor);

        Drawable boldDrawable = ITheme.getDrawable(R.drawable.note_edit_format_bold, ITheme.FillingColor.six);
        ((ImageView)findViewById(R.id.bottom_format_bold)).setImageDrawable(boldDrawable);

        Drawable italicDrawable = ITheme.getDrawable(R.drawable.note_edit_format_italic, ITheme.FillingColor.six);
        ((ImageView)findViewById(R.id.bottom_format_italic)).setImageDrawable(italicDrawable);

        Drawable underline = ITheme.getDrawable(R.drawable.note_edit_format_underline, ITheme.FillingColor.six);
        ((ImageView)findViewById(R.id.bottom_format_underline)).setImageDrawable(underline);
    }

    /**
     * Compares the integer read from the note's selection with each entry's styleType in list
     * order and returns the first match; with no match it returns -1, e.g. a value of 3 matches
     * none of 1, 2, 0, 4, 5.
     */
    private int findStyleIndex(NoteEditView2 editor) {

        int style = editor.getNote().getSelection().getLength();
        int len = entries.size();
        for (int i = 0; i < len; ++i) {
            if (entries.get(i).styleType == style) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips the adapter refresh when the index is unchanged; otherwise notifyDataSetChanged makes
     * the list call getView again so the highlight moves.
     */
    private void setSelection(int index) {
        if (selectedIndex == index) {
            return;
        }

        selectedIndex = index;
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the first editor passed in is stored and wired up; later calls ignore their argument
     * and only recompute the highlighted row from the stored editor.
     */
    public void bindEditor(NoteEditView2 editor) {
        if (this.editor == null) {
            this.editor = editor;
            listView = (ListView) findViewById(R.id.format_listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);

            findViewById(R.id.bottom_format_bold).setOnClickListener(buttonClickListener);
            findViewById(R.id.bottom_format_italic).setOnClickListener(buttonClickListener);
            findViewById(R.id.bottom_format_underline).setOnClickListener(buttonClickListener);

            // init ui

            applyTheme();
        }

        // Runs on every call, so each bind reflects the editor's current state.
        setSelection(findStyleIndex(this.editor));
    }
}
