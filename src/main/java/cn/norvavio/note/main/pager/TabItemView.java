/*
 * A FrameLayout holding one ThemedImageView centred at the square size main_tab_item_icon_size,
 * reached through getImage so callers can set its icons.
 */
package cn.norvavio.note.main.pager;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.FrameLayout;

import cn.norvavio.note.R;

public class TabItemView extends FrameLayout {
    private ThemedImageView icon;

    public TabItemView(Context context) {
        super(context);

        icon = new ThemedImageView(context);
        Resources res = context.getResources();
        int size = res.getDimensionPixelSize(R.dimen.main_tab_item_icon_size);
        LayoutParams lp = new LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        icon.setLayoutParams(lp);

        addView(icon);
    }

    public ThemedImageView getImage() {
        return icon;
    }
}
