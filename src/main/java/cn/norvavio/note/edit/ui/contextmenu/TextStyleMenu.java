/*
 * Shows a bold/italic/underline popup. Each button sends one formatting command to the editor's
 * command center, logs a note_edit_format event with the style name and closes the menu.
 * PopupMenuBase.show() inflates the layout once through createView(), and setupButtons() wires and
 * themes it. No adjustment is made per show, because onBeforeShow() keeps the base no-op.
 */
package cn.norvavio.note.edit.ui.contextmenu;

import android.content.Context;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;
import cn.norvavio.note.edit.NoteEditView;

public class TextStyleMenu extends PopupMenuBase {

    public TextStyleMenu(Context context, NoteEditView editor) {
        super(context, editor);
    }

    private void setupButtons(View contentView) {
        TextView bold = (TextView) contentView.findViewById(IdRes.note_edit_bold);
        bold.setOnClickListener(getClickListener());
        TextView italic = (TextView) contentView.findViewById(IdRes.note_edit_italic);
        italic.setOnClickListener(getClickListener());
        TextView underline = (TextView) contentView.findViewById(IdRes.note_edit_underline);
        underline.setOnClickListener(getClickListener());
        // The underline button's label is shown underlined by a span over its whole text. Android
        // rejects a zero-length EXCLUSIVE_EXCLUSIVE span, so the label must be non-empty.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(underline.getText());
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        underline.setText(spannable, TextView.BufferType.SPANNABLE);
        // The span is applied before theming; styleText() changes only the text color, so the
        // underline stays.
        styleItem(bold);
        styleItem(italic);
        styleItem(underline);

        styleText(bold);
        styleText(italic);
        styleText(underline);

        styleDivider(contentView.findViewById(IdRes.note_edit_biu_menu_divider1));
        styleDivider(contentView.findViewById(IdRes.note_edit_biu_menu_divider2));

        styleBackground(contentView);
    }

    private View.OnClickListener clickListener;

    /**
     * Built lazily once and shared by all three buttons, which it tells apart by view id.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == IdRes.note_edit_bold) {
                        editor.getCommandCenter().dispatchCommand("ID_BOLD");
                        Statistics.recordEventWithValue("note_edit_format", "bold");
                    } else if (v.getId() == IdRes.note_edit_italic) {
                        editor.getCommandCenter().dispatchCommand("ID_ITALIC");
                        Statistics.recordEventWithValue("note_edit_format", "italic");
                    } else if (v.getId() == IdRes.note_edit_underline) {
                        editor.getCommandCenter().dispatchCommand("ID_UNDERLINE");
                        Statistics.recordEventWithValue("note_edit_format", "underline");
                    }
                    // Closes after every click, whether or not the id matched.
                    dismiss();
                }
            };
        }
        return clickListener;
    }

    @Override
    View createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; show() hands the root to the PopupWindow.
        View contentView = inflater.inflate(LayoutRes.note_edit_biu_menu, null);
        setupButtons(contentView);
        return contentView;
    }

}
