/*
 * Dialog listing where a rendered note image can be sent. Each show rebuilds the list: a built-in
 * "save locally" entry first, then installed apps that accept images, with preferred ones sorted
 * to the front. Picks go to the listener given through setItemClickListener, which must be set
 * before show.
 */
package cn.norvavio.note.edit.share;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.res.DimensRes;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;
import cn.norvavio.note.res.StringRes;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends OkCancelDialog{

    private ShareTargetAdapter adapter;

    private BaseListRecyclerView recyclerView;

    private ShareTargetAdapter.ItemClickListener itemClickListener;

    /**
     * When set, only apps accepting plain text are listed and the local entry is left out.
     */
    private boolean textShareOnly;

    /**
     * Width is the screen width minus the horizontal margin on both sides, so a 1080-pixel screen
     * with a 24-pixel margin gives 1032; height is a fixed dimension.
     */
    public ShareDialog(Context context) {
        super(context);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int margin = context.getResources().getDimensionPixelOffset(DimensRes.note_edit_share_dialog_horizontal_margin);
        params.width = DisplayUtil.getScreenWidth(context) - margin * 2;
        params.height = context.getResources().getDimensionPixelOffset(DimensRes.note_edit_share_dialog_height);
        window.setAttributes(params);
        setWindowHeight(params.height);
    }

    /**
     * Builds a new list on every call, so apps installed or removed between shows are picked up.
     */
    private List<ResolveInfo> buildShareTargets() {
        if (textShareOnly) {
            return ShareUtils.queryTextShareTargets(getContext());
        }

        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        // This ResolveInfo is made by hand rather than queried; its class name is what
        // NoteShareActivity and ShareUtils.getShareIcon match to recognise the local entry.
        ResolveInfo localTarget = new ResolveInfo();
        ActivityInfo ai = new ActivityInfo();
        localTarget.activityInfo = ai;
        ai.packageName = "cn.norvavio.note";
        ai.name = "cn.norvavio.note.edit.share.NoteShareActivity";
        localTarget.icon = DrawableRes.note_edit_share_local;
        localTarget.labelRes = StringRes.note_share_to_local;
        list.add(localTarget);
        // sortShareTargets changes the list it is given, which is fine here because the query
        // result is not reused.
        list.addAll(ShareUtils.sortShareTargets(ShareUtils.queryImageShareTargets(getContext())));

        return list;
    }

    /**
     * A new adapter is made each time and given the listener current at that moment, so a listener
     * set after show is not seen until the next show.
     */
    private void refreshList() {
        ShareTargetAdapter tmpAdapter = new ShareTargetAdapter();
        tmpAdapter.setItemClickListener(itemClickListener);
        adapter = tmpAdapter;
        List<ResolveInfo> data = buildShareTargets();
        adapter.replaceAll(data);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void show() {
        // The list is filled before the dialog appears.
        refreshList();
        super.show();
    }

    public void setItemClickListener(ShareTargetAdapter.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * recyclerView is set here, and refreshList depends on it being set before show is called.
     */
    @Override
    protected View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(LayoutRes.note_edit_share_list, null);

        recyclerView = (BaseListRecyclerView) contentView.findViewById(IdRes.share_recycler);
        return contentView;
    }
}
