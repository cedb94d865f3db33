/*
 * Shows the theme list and lets the user apply or download each theme. Each row is bound by
 * updateItemView into one of four states: selected, download (limitedView), use or progress. The
 * state is chosen from the cached active theme, the owned list mThemes and the download record
 * kept by ThemeDownloadManager. While registerDownloadListener is in effect, download events
 * redraw just the affected visible row through refreshItem; the caller pairs it with
 * unregisterDownloadListener. Clicks either ask NoteServiceClient to set a theme active or start a
 * ThemeDownloadTask.
 */
package cn.norvavio.note.theme;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.ScreenUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.common.NetworkErrorTip;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.theme.download.DownloadItem;
import cn.norvavio.note.theme.download.DownloadKeeping;
import cn.norvavio.note.theme.download.DownloadListener;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ThemeListAdapter extends LoadMoreListAdapter<ThemeInfo> {

    private ThemeManager mThemeManager;
    private NoteServiceClient mNoteServiceClient;
    private ThemeDownloadManager mDownloadManager;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    /**
     * Snapshot of the active theme, taken only at construction and in notifyChanged; rows compare
     * against this copy, not the live value.
     */
    private ThemeInfo mActiveTheme;
    /**
     * Themes treated as already available: a row whose theme is here and has no download record
     * shows the use button.
     */
    private List<ThemeInfo> mThemes = new ArrayList<ThemeInfo>();

    private OnItemLongClickListener mItemClickListener;

    /**
     * Each callback casts the item to ThemeDownloadTask, so it relies on only theme tasks reaching
     * the download engine, and redraws just that theme's row.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onProgress(int progress, DownloadItem task) {
            ThemeInfo theme = ((ThemeDownloadTask) task).getTheme();
            refreshItem(theme);
        }

        @Override
        public void onSuccess2(DownloadItem task) {
            ThemeInfo theme = ((ThemeDownloadTask) task).getTheme();
            refreshItem(theme);
        }

        @Override
        public void onFail(int errorCode, DownloadItem task) {
            ThemeInfo theme = ((ThemeDownloadTask) task).getTheme();
            // The row is redrawn before any message; code 258 then gets the storage toast and any
            // other code the generic network tip.
            refreshItem(theme);
            // 258: not enough storage space
            if (errorCode != 258) {
                NetworkErrorTip.show();
            } else {
                ToastUtil.showToast(R.string.public_space_not_enough);
            }
        }

        @Override
        public void onStart(DownloadItem task) {
            ThemeInfo theme = ((ThemeDownloadTask) task).getTheme();
            refreshItem(theme);
        }
    };

    /**
     * One row holds the thumbnail plus four state views, and each setItemState call shows exactly
     * one of them. limitedView, useView and the whole row share one click listener, dispatched by
     * view id.
     */
    private class ThemeViewHolder extends ClickViewHolder {

        ImageView thumbnailView;

        View selectedView;
        View limitedView;
        View useView;
        ProgressBar progressBar;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            this.thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            this.selectedView = itemView.findViewById(R.id.selected);
            this.limitedView = itemView.findViewById(R.id.limited);
            this.useView = itemView.findViewById(R.id.use);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress);

            limitedView.setOnClickListener(this);
            useView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        protected void onItemClick(final View view, int postion) {
            // Adapter positions include header rows, so with one header, adapter position 3 maps
            // to item 2. Taps on headers or past the content are ignored.
            int realPosition = postion - getHeaderItemCount();
            if (realPosition < 0 || realPosition >= getContentItemCount()) {
                return;
            }
            final ThemeInfo theme = getItem(realPosition);
            if (theme == null) {
                return;
            }

            String eventId = null;
            switch (view.getId()) {
                // For the default theme row, the request carries the active theme's id with 0
                // instead of the row's id with 1. With no active theme, nothing is sent and no
                // stat is recorded.
                case R.id.use:
                    // 使用
                    if (TextUtils.equals(theme.getId(), "theme_default_id")) {
                        ThemeInfo activeTheme = mThemeManager.getActiveTheme();
                        if (activeTheme == null) {
                            return;
                        }
                        mNoteServiceClient.setThemeActive(activeTheme.getId(), 0,
                                new NoteServiceClient.ClientCallbackAdapter<>());
                    } else {
                        mNoteServiceClient.setThemeActive(theme.getId(), 1,
                                new NoteServiceClient.ClientCallbackAdapter<>());
                    }
                    // 使用主题
                    eventId = "theme_list_use";
                    break;
                // Downloads start only when signed in; signed out, a login dialog offers
                // LoginActivity with request code 201. The download stat is recorded in both
                // cases.
                case R.id.limited:
                    // 下载
                    if (mNoteServiceClient.isSignIn()) {
                        // the theme needs a newer client than this one
                        if (189 < theme.getClientVersion()) {
                            // Example: client version 190 is above 189, so this toast shows, and
                            // because of the early return no stat is recorded.
                            ToastUtil.showToast(R.string.theme_version_too_high);
                            return;
                        }
                        ThemeDownloadTask task = new ThemeDownloadTask(theme);
                        mDownloadManager.startDownload(task);
                    } else {
                        NoteDialogs.showLoginDialog(view.getContext(), new Runnable() {

                            @Override
                            public void run() {
                                LoginActivity.startFromActivity(mActivity,
                                        "LOGIN_TYPE_NORMAL",
                                        201);
                            }
                        });
                    }
                    eventId = "theme_list_download_free";
                    break;
                default:
                    // A tap elsewhere on the row goes to the listener's onItemLongClick with the
                    // content position, and returns before any stat is recorded.
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(view, realPosition);
                    }
                    return;
            }
            // Reached only from the use and download branches, and both of them set eventId.
            Statistics.recordEvent(eventId);
        }
    }

    public ThemeListAdapter(Activity activity, RecyclerView recyclerView) {
        super();
        mActivity = activity;
        mRecyclerView = recyclerView;
        mDownloadManager = ThemeDownloadManager.getInstance();
        mThemeManager = ThemeManager.getInstance();
        mNoteServiceClient = NoteServiceClient.getInstance();
        int horMargin = (AppBase.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.theme_item_margin_left) +
                AppBase.getInstance().getResources()
                        .getDimensionPixelOffset(R.dimen.theme_item_margin_right));
        int itemWidth = ScreenUtil.getScreenWidth(AppBase.getInstance());
        int itemHeight = AppBase.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.theme_thumbnail_height);

        // Snapshot only; later theme changes reach the rows through notifyChanged.
        mActiveTheme = mThemeManager.getActiveTheme();
    }

    public void setItemClickListener(OnItemLongClickListener interfaces) {
        mItemClickListener = interfaces;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_item, parent,
                false);
        return new ThemeViewHolder(view);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder viewHolder, int postion) {
        ThemeViewHolder themeHolder = (ThemeViewHolder) viewHolder;
        ThemeInfo theme = getItem(postion);

        // State views are set before the thumbnail request, so the buttons are right even while
        // the image loads.
        updateItemView(theme, themeHolder);

        com.bumptech.glide.BitmapTypeRequest request = null;
        // The default theme shows the bundled icon with no placeholder; other themes load their
        // thumbnail URL with a loading placeholder; both are drawn with rounded corners.
        if (TextUtils.equals(theme.getId(), "theme_default_id")) {
            request = Glide.with(AppBase.getInstance())
                    .load(Integer.valueOf(R.drawable.theme_default_icon)).asBitmap();
            request.centerCrop();
            request.into(new RoundedBitmapTarget(themeHolder.thumbnailView));
            return;
        }

        request = Glide.with(AppBase.getInstance()).load(theme.getThumbnail()).asBitmap();
        request.centerCrop();
        request.placeholder(R.drawable.theme_item_loading_thumbnail_horizontal);
        request.into(new RoundedBitmapTarget(themeHolder.thumbnailView));
    }

    /**
     * Replaces the owned list; null or empty input leaves it empty. No rows are redrawn here, so a
     * later notifyChanged or data change is needed to show the new states.
     */
    public void setThemes(List<ThemeInfo> themes) {
        mThemes.clear();
        if (themes == null || themes.isEmpty()) {
            return;
        }
        mThemes.addAll(themes);
    }

    /**
     * Adding twice is harmless because ThemeDownloadManager ignores duplicates; pair with
     * unregisterDownloadListener to stop row updates.
     */
    public void registerDownloadListener() {
        mDownloadManager.addListener(mDownloadListener);
    }

    /**
     * No load-more footer is shown for this list.
     */
    @Override
    protected int getFooterItemCount() {
        return 0;
    }

    /**
     * Chooses the row state in priority order: active theme first, then the default theme, then
     * the download record or ownership. With no active theme, the default theme row counts as
     * selected; otherwise the default row offers use.
     */
    private void updateItemView(ThemeInfo theme, ThemeViewHolder themeHolder) {
        if ((mActiveTheme == null && TextUtils.equals(theme.getId(), "theme_default_id"))
                || (mActiveTheme != null && mActiveTheme.equals(theme))) {
            setItemState(themeHolder,
                    // selectedView
                    true,
                    // limitedView
                    false,
                    // useView
                    false,
                    // progressBar
                    false
            );
        } else if (TextUtils.equals(theme.getId(), "theme_default_id")) {
            setItemState(themeHolder,
                    // selectedView
                    false,
                    // limitedView
                    false,
                    // useView
                    true,
                    // progressBar
                    false
            );
        } else {
            // Download records are keyed per user, so the same theme can show different states for
            // different accounts.
            String key = mDownloadManager.buildThemeKey(theme.getId());
            DownloadKeeping.DownloadInfo info = mDownloadManager.getDownloadState(key);
            if (info == null) {
                // With no record, owned themes offer use and the rest offer download.
                if (mThemes.contains(theme)) {
                    setItemState(themeHolder,
                            // selectedView
                            false,
                            // limitedView
                            false,
                            // useView
                            true,
                            // progressBar
                            false
                    );
                } else {
                    setItemState(themeHolder,
                            // selectedView
                            false,
                            // limitedView
                            true,
                            // useView
                            false,
                            // progressBar
                            false
                    );
                }
            } else {
                switch (info.status) {
                    // Queued and running downloads both show the bar with the recorded progress
                    // value.
                    case ready:
                    case progress:
                        setItemState(themeHolder,
                                // selectedView
                                false,
                                // limitedView
                                false,
                                // useView
                                false,
                                // progressBar
                                true
                        );
                        themeHolder.progressBar.setProgress(info.progress);
                        break;
                    case success:
                        setItemState(themeHolder,
                                // selectedView
                                false,
                                // limitedView
                                false,
                                // useView
                                true,
                                // progressBar
                                false
                        );
                        break;
                    // A failed download shows the download button again so it can be retried.
                    case fail:
                        setItemState(themeHolder,
                                // selectedView
                                false,
                                // limitedView
                                true,
                                // useView
                                false,
                                // progressBar
                                false
                        );
                        break;
                    // Any other status changes no view, leaving whatever the holder showed before.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hidden views use GONE, so they take no layout space, and each call sets all four views.
     */
    private void setItemState(ThemeViewHolder themeHolder, boolean selectedView, boolean limitedView,
            boolean useView, boolean progressBar) {
        themeHolder.selectedView.setVisibility(selectedView ? View.VISIBLE : View.GONE);
        themeHolder.limitedView.setVisibility(limitedView ? View.VISIBLE : View.GONE);
        themeHolder.useView.setVisibility(useView ? View.VISIBLE : View.GONE);
        themeHolder.progressBar.setVisibility(progressBar ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws one visible row in place without rebinding the thumbnail. Rows not found by
     * indexOf2, or not currently laid out, are skipped and get the right state when next bound.
     */
    private void refreshItem(ThemeInfo theme) {
        int position = indexOf2(theme);
        if (position < 0) {
            return;
        }
        // Header rows are added to the index to reach the adapter position.
        ThemeViewHolder themeHolder = (ThemeViewHolder) mRecyclerView
                .findViewHolderForAdapterPosition(position + getHeaderItemCount());
        if (themeHolder == null) {
            return;
        }
        updateItemView(theme, themeHolder);
    }

    /**
     * The active theme is re-read first because updateItemView compares against the cached copy;
     * then every row is rebound.
     */
    public void notifyChanged() {
        mActiveTheme = mThemeManager.getActiveTheme();
        notifyDataSetChanged();
    }

    /**
     * Glide target that shows the loaded bitmap as a rounded drawable instead of setting it
     * directly.
     */
    private class RoundedBitmapTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {
        public RoundedBitmapTarget(ImageView view) {
            super(view);
        }

        @Override
        protected void setResource(Bitmap bitmap) {
            final Resources rs = AppBase.getInstance().getResources();
            RoundedBitmapDrawable roundedBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(
                            rs,
                            bitmap
                    );
            // Two density-independent pixels: at density 3.0 the corner radius is 6 px.
            final float roundedCornerRadius = 2 * rs.getDisplayMetrics().density;
            roundedBitmapDrawable.setCornerRadius(roundedCornerRadius);
            ((ImageView) view).setImageDrawable(roundedBitmapDrawable);
        }
    }

    public void unregisterDownloadListener() {
        mDownloadManager.removeListener(mDownloadListener);
    }
}
