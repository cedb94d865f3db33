/*
 * Gives every list in this package the same setup: whichever constructor inflation uses,
 * configureList runs, so the view always starts with a vertical LinearLayoutManager and the
 * default item animator.
 */
package cn.norvavio.note.base.recyclerview;

import android.content.Context;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

public class BaseListRecyclerView extends RecyclerView {

    public BaseListRecyclerView(Context context) {
        super(context);

        configureList();
    }

    public BaseListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configureList();
    }

    public BaseListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configureList();
    }

    private void configureList() {
        // Tells RecyclerView that adapter changes never change the view's own size, so it can skip
        // a full relayout for them.
        setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(manager);
        setItemAnimator(new DefaultItemAnimator());
    }

}
