/*
 * Single row of the format list: inflates a layout holding one text view and forwards label, bold
 * weight, size in dp and selected state to it. Its text color switches between a selected and a
 * default theme color.
 */
package cn.norvavio.note.edit.ui.tool.format;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.ITheme;

public class FormatItemView extends FrameLayout {
    TextView textView;

    public FormatItemView(Context context) {
        super(context);

        addView(LayoutInflater.from(context).inflate(R.layout.note_edit_format_item_layout, null));
        textView = (TextView)findViewById(R.id.format_textview);

        int[] colors = new int[] {
                ITheme.getColor(
                        R.color.note_edit_format_text_selected_color,
                        ITheme.FillingColor.nine),
                ITheme.getColor(
                        R.color.note_edit_format_text_color,
                        ITheme.FillingColor.six)
        };
        // ColorStateList takes the first state set that matches, so a selected and enabled text
        // view gets the selected color, and the empty set catches every other state.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, // selected
                new int[]{}  // default
        };

        textView.setTextColor(new ColorStateList(states, colors));
    }

    public void setBold(boolean bold) {
        textView.getPaint().setFakeBoldText(bold);
    }

    /**
     * Forwards selection only to the text view, which is what switches its color; the frame itself
     * is not marked selected.
     */
    @Override
    public void setSelected(boolean selected) {
        textView.setSelected(selected);
    }

    public void setText(int textId) {
        textView.setText(textId);
    };

    /**
     * The DIP unit scales with screen density, e.g. 16 becomes 32 pixels at density 2.
     */
    public void setTextSizeInDp(int dp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }
}
