package cn.norvavio.note.main.notelist;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.util.DisplayUtil;

public class SortDialog extends OkCancelDialog implements View.OnClickListener {

    private CharSequence[] items;
    private int checkedIndex;
    private DialogInterface.OnClickListener itemListener;
    private View contentView;
    private ViewGroup contentContainer;

    /**
     * The dialog width is the screen width minus the margin on each side; for example, a 1080 px
     * screen with a 48 px margin gives 984 px.
     */
    public SortDialog(Context context) {
        super(context);
        Window window = getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.dialog_item_margin);
        param.width = DisplayUtil.getScreenWidth(context) - margin * 2;
        window.setAttributes(param);
    }

    @Override
    protected View createContentView() {
        // The view is inflated only once, and later calls return the same view and container.
        if (contentView == null) {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.note_sort_dailog, null);
            contentContainer = (ViewGroup)contentView.findViewById(R.id.note_sort_options_content);
        }
        return contentView;
    }

    private void populateOptions() {
        // Clearing the container first stops a reopened dialog from adding a second set of rows.
        contentContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.length; i++) {
            CharSequence item = items[i];
            boolean checked = i == checkedIndex;
            View itemView = inflater.inflate(R.layout.note_sort_dailog_item, contentContainer, false);
            View icon = itemView.findViewById(R.id.ico_note_sort_order);
            // The icon is only ever made visible, which works because each row is freshly inflated
            // with the layout's own default visibility.
            if (checked) {
                icon.setVisibility(View.VISIBLE);
            }

            TextView text = (TextView) itemView.findViewById(R.id.tv_note_sort_item);
            text.setSelected(checked);
            text.setText(item);
            // The tag carries the row's index back to onClick.
            itemView.setTag(i);
            itemView.setOnClickListener(this);
            contentContainer.addView(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without an Integer tag are ignored.
        if (tag instanceof Integer) {
            int index = (Integer)tag;
            if (itemListener != null) {
                itemListener.onClick(this, index);
            }
        }
    }


    public SortDialog setOptions(CharSequence[] items, int checkedIndex, DialogInterface.OnClickListener itemListener) {
        this.items = items;
        this.checkedIndex = checkedIndex;
        this.itemListener = itemListener;
        return this;
    }

    /**
     * The rows are rebuilt on each show, so the latest setOptions values are used.
     */
    @Override
    public void show() {
        populateOptions();
        super.show();
    }
}
