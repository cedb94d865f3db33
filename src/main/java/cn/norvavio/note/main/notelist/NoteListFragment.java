/*
 * Shows a list of notes, loading them through NoteServiceClient, sorting them with NoteSorter and
 * handing them to NoteListAdapter. refresh() picks the path. For a signed-in user,
 * NotesLoadCallback and NotesLoadRunnable replace the list and then start a server sync. A
 * signed-out user gets only local notes. Sync broadcasts drive the pull-to-refresh spinner, and a
 * successful sync triggers one more refresh. Results from the editor, search and login screens
 * either patch single rows or reload the list. onCreate must run before onCreateView and refresh,
 * because they use syncFilter, serviceClient and sorter.
 */
package cn.norvavio.note.main.notelist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.FileUtil;

import cn.norvavio.note.R;
import cn.norvavio.note.common.AnimationUtil;
import cn.norvavio.note.common.BaseFragment;
import cn.norvavio.note.common.NetworkErrorTip;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.eventcenter.EventSubscriber;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableAdapter;
import cn.norvavio.note.base.recyclerview.SmoothScrollRecyclerView;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.StatRanges;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.BubblePopup;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.main.MainTabController;
import cn.norvavio.note.main.NoteListContainer;
import cn.norvavio.note.main.pager.HomeEditToolbar;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.search.SearchActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can change the layout, title, search statistic key, tab number and title-bar
 * scrolling through the protected and overridable methods. The value of getTab() also decides
 * which statistics are recorded and whether syncNotes may show a spinner.
 */
public class NoteListFragment extends BaseFragment implements HomeEditToolbar.PagerPage {

    /**
     * Set in onAttach by casting the context, so the hosting activity must implement
     * MainTabController; it supplies the bottom panel and the tab reset.
     */
    protected MainTabController host;
    private CommonTitleBar mTitleBar;
    private View titleBarShadow;
    private TextView titleText;
    private ImageView backButton, moreButton;

    protected SwipeRefreshLayout refreshLayout;

    protected View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;
    protected ImageView newNoteButton;

    private SmoothScrollRecyclerView recyclerView;
    /**
     * Created in onCreateView; clearList and the title bar's isHomeShown check it for null before
     * use.
     */
    protected NoteListAdapter adapter;
    /**
     * Set in onCreate; refresh() returns early while it is still null.
     */
    public NoteServiceClient serviceClient;

    private IntentFilter syncFilter;
    /**
     * Counts manual refreshes from the swipe gesture and the more menu; syncNotes asks for a full
     * sync on every fifth one and then resets it to 0.
     */
    private int refreshCount;
    /**
     * Built on first use by createMorePopup and reused afterwards.
     */
    private PopupWindow morePopup;

    /**
     * Read and cleared by syncNotes; the spinner there is shown only when this is true, the
     * network is connected and the tab is 0.
     */
    private boolean pendingRefresh = false;
    /**
     * Created in onCreate; refresh gives it the signed-in user or null before each load, and every
     * load sorts through it.
     */
    protected NoteSorter sorter;

    private LoadMoreListAdapter.OnItemClickListener itemClickListener = new
            ItemClickListener(this);

    protected int getLayoutId() {
        return R.layout.note_list_fragment;
    }

    @Override
    public int getTab() {
        return 0;
    }

    private LoadMoreListAdapter.OnItemLongClickListener itemLongClickListener =
            new LoadMoreListAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    // Ignores positions outside the content items, and ignores long presses while
                    // already selecting so an existing selection is left alone.
                    if (position < 0 || position >= adapter.getContentItemCount()) {
                        return;
                    }

                    if (adapter.isSelectionMode()) {
                        return;
                    }

                    adapter.setSelectionMode(true);
                    adapter.toggleSelection(position);
                    // Only tabs 0 and 2 record a statistic; on any other tab selection mode is
                    // still entered but nothing is recorded.
                    String key = null;
                    if (getTab() == 0) {
                        key = "long_click_in_default";
                    } else if (getTab() == 2) {
                        key = "long_click_in_group";
                    } else {
                        return;
                    }

                    Statistics.recordEvent(key);
                }
            };

    private EventSubscriber loginEventListener = new EventSubscriber() {
        @Override
        public EventName getEventName() {
            return EventName.EDIT_NOTE_LOGIN;
        }

        @Override
        public void onEvent(Object[] args, Object[] sender) {
            // A login event only matters once the client reports a signed-in user; the list then
            // goes back to the first tab and reloads with that user's notes.
            if (serviceClient != null && serviceClient.isSignIn()) {
                host.resetToFirstTab();
                refresh();
            }
        }
    };

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        // Set by SYNC_SUCCESS and consumed by the next SYNC_OVER, so the list reloads once after a
        // sync that succeeded and not after one that did not.
        boolean syncSucceeded;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "cn.norvavio.note.noteservice.broadcast.SYNC_START": {
                    LogUtil2.error("Note", "list sync start");
                    // Cancel a delayed stopping of the refresh layout
                    EventCenter.getInstance().removeCallbacks(resetSyncRunnable);
                    EventCenter.getInstance().removeCallbacks(stopRefreshRunnable);
                }
                break;
                case "cn.norvavio.note.noteservice.broadcast.SYNC_SUCCESS": {
                    LogUtil2.error("Note", "list sync success");
                    if (!syncSucceeded) {
                        syncSucceeded = true;
                    }
                }
                break;
                case "cn.norvavio.note.noteservice.broadcast.SYNC_OVER": {
                    LogUtil2.error("Note", "list sync over");
                    // SYNC_OVER reloads only if a success came first, then schedules the spinner
                    // to stop 1000 ms later; a SYNC_START arriving within that second cancels the
                    // stop.
                    if (syncSucceeded) {
                        syncSucceeded = false;
                        refresh();
                    }
                    // Cancel a delayed stopping of the refresh layout
                    EventCenter.getInstance().removeCallbacks(resetSyncRunnable);
                    EventCenter.getInstance().removeCallbacks(stopRefreshRunnable);
                    EventCenter.getInstance().postDelayed(stopRefreshRunnable, 1000);
                }
                break;
                case "cn.norvavio.note.noteservice.broadcast.NOTE_DELETED": {
                    // The row of the deleted note, if one matches the id, is passed to
                    // validateViewType.
                    String noteId = intent.getStringExtra("cn.norvavio.note.noteservice.NOTE_ID");
                    removeNoteById(noteId);
                }
                break;
            }
        }
    };

    /**
     * Stops the spinner without any message; any Throwable raised while doing so is ignored.
     */
    private Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    LogUtil2.error("Note", "list setRefreshing false");
                }
            } catch (Throwable e) {
                // ignored
            }
        }
    };

    /**
     * Posted 1000 ms after syncNotes reports an error; unlike stopRefreshRunnable, it shows the
     * network error tip before stopping a spinner that is still running.
     */
    private Runnable resetSyncRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (refreshLayout.isRefreshing()) {
                    NetworkErrorTip.show();
                    refreshLayout.setRefreshing(false);
                }
            } catch (Throwable e) {
                // ignored
            }
        }
    };

    /**
     * Reused by shouldIntercept so no Rect is allocated on each touch check.
     */
    private Rect visibleRect = new Rect();
    /**
     * Lets NoteListContainer share drags between the list and the collapsible title bar; drag
     * offsets go to mTitleBar through onDrag, and it settles on release.
     */
    private NoteListContainer.ScrollCallback containerCallback = new NoteListContainer
            .ScrollCallback() {
        @Override
        public boolean canPullUp() {
            // An empty list always allows pulling up.
            if (adapter.getContentItemCount() == 0) {
                return true;
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // findFirstCompletelyVisibleItemPosition gives 0 when the top row is fully shown and
            // -1 when no row is fully visible, and both allow the pull; a value such as 3 means
            // the list is scrolled and the pull is refused.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            return first <= 0;
        }

        @Override
        public boolean canPullDown() {
            return mTitleBar.isExpanded();
        }

        @Override
        public boolean shouldIntercept(float x, float y) {
            // Interception needs three things: the touch falls outside the title bar, the theme is
            // not the default one, and allowTitleBarScroll() is true. Under the default theme the
            // shadow is shown and the container never intercepts.
            mTitleBar.getLocalVisibleRect(visibleRect);
            boolean inTitleBar = visibleRect.contains((int) x, (int) y);
            boolean hasShadow = ITheme.isDefaultTheme();
            return !inTitleBar && !hasShadow && allowTitleBarScroll();
        }

        @Override
        public boolean isAtTop() {
            return mTitleBar.isCollapsed();
        }

        @Override
        public void onDrag(float offset) {
            mTitleBar.onDrag(offset);
        }

        @Override
        public void onRelease() {
            mTitleBar.settle();
        }
    };

    protected CommonTitleBar findTitleBar(View view) {
        return (CommonTitleBar) view.findViewById(R.id.common_title_bar_note_list);
    }

    protected boolean allowTitleBarScroll() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the views, the adapter and its listeners. It then registers the sync receiver and
        // the login subscriber, and onDestroy releases both.
        View view = inflater.inflate(getLayoutId(), container, false);

        NoteListContainer listContainer = (NoteListContainer) view.findViewById(R.id.note_list_container);
        listContainer.setCallback(containerCallback);

        titleBarShadow = view.findViewById(R.id.note_list_title_bar_shadow);

        titleText = (TextView) view.findViewById(R.id.note_list_text);
        titleText.setText(getTitleText());
        mTitleBar = findTitleBar(view);
        mTitleBar.setCallback(new CommonTitleBar.TitleBarCallback() {
            @Override
            public void onOffsetChanged(float progress) {
                // title text
                float alpha = progress;
                // The collapse progress is used directly as alpha, and View alpha runs from 0
                // (invisible) to 1 (opaque).
                titleText.setAlpha(alpha);
            }

            @Override
            public boolean isHomeShown() {
                // Reports false until the adapter exists, then follows canPullUp.
                if (adapter == null) {
                    return false;
                }
                return containerCallback.canPullUp();
            }
        });

        moreButton = (ImageView) view.findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup drops below the button, shifted down by the more_y_off dimension.
                createMorePopup(v.getContext()).showAsDropDown(v, 0, getHostResources().getDimensionPixelOffset(R.dimen
                        .more_y_off));
            }
        });

        newNoteButton = (ImageView) view.findViewById(R.id.note_new);
        newNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewNote();
            }
        });

        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.empty_list_text);

        emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);
        emptyImage.setImageResource(R.drawable.note_list_empty_icon);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.public_color_swipe_refresh_layout_1,
                R.color.public_color_swipe_refresh_layout_2, R.color.public_color_swipe_refresh_layout_3,
                R.color.public_color_swipe_refresh_layout_4);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe counts toward the full-sync counter before reloading.
                refreshCount++;
                refresh();
            }
        });

        recyclerView = (SmoothScrollRecyclerView) view.findViewById(R.id.recycler);

        adapter = new NoteListAdapter();
        adapter.setItemClickListener(itemClickListener);
        adapter.setItemLongClickListener(itemLongClickListener);
        // Every data change shows the empty view when the count is 0 and hides it otherwise.
        adapter.setDataChangedListener(new LoadMoreListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged(int count) {
                setEmptyVisible(count);
            }
        });
        adapter.setSelectionListener(new SelectableAdapter.SelectionListener() {
            @Override
            public void onSelectionModeChanged(boolean selectMode) {
                // Entering selection hides the new-note button, turns off pull-to-refresh, shows
                // the bottom panel for this list and puts the selected count in the title. Leaving
                // undoes each step and restores the title.
                if (selectMode) {
                    setNewNoteVisible(false);
                    refreshLayout.setEnabled(false);
                    host.getBottomPanel().showNoteList(NoteListFragment.this);
                    updateSelectCount(adapter.getSelectedCount());
                } else {
                    setNewNoteVisible(true);
                    refreshLayout.setEnabled(true);
                    host.getBottomPanel().hidePanels();
                    updateTitle();
                }

                AnimationUtil.animateVisibility(moreButton, !selectMode);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                // The count goes both to the title and to the bottom panel's selectNoteGroup.
                updateSelectCount(count);
                host.getBottomPanel().selectNoteGroup(count);
            }
        });
        recyclerView.setAdapter(adapter);

        backButton = (ImageView) view.findViewById(R.id.back);
        // The back button starts hidden unless the adapter is already in selection mode.
        backButton.setVisibility(isSelectMode() ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });

        // syncFilter comes from onCreate, so this relies on onCreate having run first.
        getHostActivity().registerReceiver(syncReceiver, syncFilter);
        EventCenter.getInstance().subscribe(EventName.EDIT_NOTE_LOGIN, loginEventListener);
        return view;
    }

    private PopupWindow createMorePopup(Context context) {
        // The popup and its click handlers are built once, but the theme colours below are
        // reapplied on every call, so a theme change shows the next time the menu opens.
        if (morePopup == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.home_more_popup, null);
            View refreshLayout = view.findViewById(R.id.refresh_layout);
            refreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    morePopup.dismiss();

                    // When signed in, this counts as a manual refresh and shows the spinner at
                    // once; otherwise it asks the user to log in. The statistic is recorded either
                    // way.
                    if (serviceClient.isSignIn()) {
                        refreshCount++;
                        refresh();
                        NoteListFragment.this.refreshLayout.setRefreshing(true);
                    } else {
                        showLoginDialog();
                    }

                    Statistics.recordEvent("sync_in_home");
                }
            });

            View searchLayout = view.findViewById(R.id.search_layout);
            searchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    morePopup.dismiss();
                    // Request code 104 is handled in onActivityResult, where a returned note id
                    // updates one row.
                    SearchActivity.start(NoteListFragment.this, 104);
                    Statistics.recordEvent(getSearchSource());
                }
            });

            View sortLayout = view.findViewById(R.id.sort_layout);
            sortLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    morePopup.dismiss();
                    showSortDialog();
                }
            });

            morePopup = NoteDialogs.createDropDownPopup(view, getHostActivity());
        }

        View content = morePopup.getContentView();
        content.setBackgroundDrawable(ITheme.getDrawable(R.drawable.public_more_popup_bg, ITheme.FillingColor
                .twelve));
        ImageView refreshIcon = (ImageView) content.findViewById(R.id.home_refresh_icon);
        refreshIcon.setImageDrawable(ITheme.getDrawable(R.drawable.public_sync_icon, ITheme.TxtColor.one));
        ((TextView) content.findViewById(R.id.home_refresh_text)).setTextColor(ITheme.getColor(R.color.more_popup_text_color, ITheme
                .TxtColor.one));

        ((ImageView) content.findViewById(R.id.home_search_icon)).setImageDrawable(ITheme.getDrawable(R.drawable
                .public_search_icon, ITheme.TxtColor.one));
        ((TextView) content.findViewById(R.id.home_search_text)).setTextColor(ITheme.getColor(R.color.more_popup_text_color, ITheme
                .TxtColor.one));

        ((ImageView) content.findViewById(R.id.home_sort_icon)).setImageDrawable(ITheme.getDrawable(R.drawable
                .public_sort_icon, ITheme.TxtColor.one));
        ((TextView) content.findViewById(R.id.home_sort_text)).setTextColor(ITheme.getColor(R.color.more_popup_text_color, ITheme.TxtColor
                .one));
        return morePopup;
    }

    protected String getSearchSource() {
        return "search_in_home";
    }

    /**
     * Requests each note's file when its file name is set but the file is missing from the
     * thumbnails directory. Notes with no name or an existing file are skipped. Each request
     * targets the file's absolute path, with a callback that handles nothing here.
     */
    protected void syncAttachments(final String token, final List<Note> notes) {
        for (Note note : notes) {
            String fileName = note.getInfo().getFileName();
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }

            File file = new File(FileUtils.getThumbnailsDir(AppBase.getInstance()), fileName);
            if (file.exists()) {
                continue;
            }

            serviceClient.syncAttachment(token, note.getInfo().getId(), fileName, file
                    .getAbsolutePath(), new NoteServiceClient.ClientCallbackAdapter<>());
        }
    }

    protected void syncNotes(String userId, String token) {
        LogUtil2.error("Note", "list syncNotes");
        // The spinner is shown here only when pendingRefresh is set, the device is online and the
        // tab is 0; pendingRefresh is cleared either way.
        boolean active = pendingRefresh && NetworkUtil.isConnectedToNetwork(getHostContext()) && getTab() == 0;
        if (active) {
            refreshLayout.setRefreshing(true);
            LogUtil2.error("Note", "list setRefreshing true");
        }

        pendingRefresh = false;
        // Every fifth manual refresh asks for a full sync: a refreshCount of 5 gives true and
        // resets the count to 0, while 0 or 4 give false.
        boolean fullSync = refreshCount != 0 && refreshCount % 5 == 0;

        if (fullSync) {
            refreshCount = 0;
        }

        serviceClient.syncNotes(token, userId, fullSync, new NoteServiceClient.ClientCallbackAdapter<Void>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // Cancel a delayed stopping of the refresh layout
                EventCenter.getInstance().removeCallbacks(resetSyncRunnable);
                EventCenter.getInstance().removeCallbacks(stopRefreshRunnable);
                EventCenter.getInstance().postDelayed(resetSyncRunnable, 1000);
            }
        });
    }

    /**
     * Scans the content items for the first note whose id equals id and passes its index to
     * validateViewType; nothing happens when no row matches.
     */
    protected void removeNoteById(String id) {
        int count = adapter.getContentItemCount();
        for (int index = 0; index < count; index++) {
            Note note = adapter.getItem(index);
            if (TextUtils.equals(id, note.getInfo().getId())) {
                adapter.validateViewType(index);
                break;
            }
        }
    }

    /**
     * Signed-out path: reads the notes, sorts them in the callback and posts the adapter update
     * through EventCenter. There the spinner is stopped and the daily statistic may be reported.
     * Unlike NotesLoadRunnable, no server sync follows.
     */
    protected void loadLocalNotes() {
        serviceClient.readNotes(new NoteServiceClient.ClientCallbackAdapter<List<Note>>() {
            @Override
            public void onDeliverData(final List<Note> notes) {
                sorter.sortNotes(notes);
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.replaceAll(notes);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        reportListStat();
                    }
                });
            }
        });
    }

    /**
     * Records the list size at most once per 24 hours (86,400,000 ms), and only on tab 0. Math.abs
     * treats a stored time in the future like elapsed time, so a time 10 hours ahead still counts
     * as inside the window. The stored time is updated before recording, so a second call within
     * the day returns early.
     */
    final void reportListStat() {
        if (getTab() != 0) {
            return;
        }

        long lastTime = PersistentsMgr.getSharedStorage().getLong(PersistentPublicKeys
                .LAST_STAT_NOTE_LIST_TIME, 0);
        if (Math.abs(System.currentTimeMillis() - lastTime) < 24 * 60 * 60 * 1000L) {
            return;
        }

        PersistentsMgr.getSharedStorage().putLong(PersistentPublicKeys.LAST_STAT_NOTE_LIST_TIME,
                System.currentTimeMillis());
        Statistics.recordEventWithValue("note_home_default_list_count", StatRanges.rangeLabel(adapter
                .getContentItemCount()));
    }

    /**
     * Signed-in path; NotesLoadCallback receives the notes and keeps userId and token for the sync
     * that follows.
     */
    protected void loadNotes(final String userId, final String token) {
        serviceClient.readNotes(new NotesLoadCallback(this, token, userId));
    }

    protected void openNewNote() {
        // Request code 101 is handled in onActivityResult together with the editor and search
        // results.
        EditNoteActivity.startNewNote(this, 101);
    }

    private void showLoginDialog() {
        final CustomDialog dlg = new CustomDialog(getHostActivity());
        dlg.setMessageRes(R.string.me_login_prompt);
        dlg.setNegativeButtonById(R.string.public_cancel, null);
        dlg.setPositiveButtonById(R.string.public_ok, R.color.dialog_item_important_background,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 1 leads to the login branch of onActivityResult.
                        LoginActivity.startFromFragment(NoteListFragment.this, 1);
                    }
                });
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    private void showSortDialog() {
        // Labels are built in the sorter's option order, so the dialog's which index maps straight
        // to setSortOption; the list reloads only when setSortOption returns false.
        List<NoteSorter.SortOptions> options = sorter.getSortOptions();
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            items[i] = getStringById(options.get(i).msgRes);
        }

        SortDialog sortDialog = new SortDialog(getHostContext());
        sortDialog.setOptions(items, sorter.getSortOption(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!sorter.setSortOption(which)) {
                    refresh();
                }
            }
        });
        sortDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceClient = NoteServiceClient.getInstance();

        syncFilter = new IntentFilter();
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_START");
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_SUCCESS");
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_OVER");
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.NOTE_DELETED");

        sorter = new NoteSorter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // updateTheme needs the views made in onCreateView; the first load follows it.
        updateTheme();

        refresh();
    }

    public void clearList() {
        if (adapter != null) {
            adapter.clearAll();
        }
    }

    /**
     * Reapplies the theme colours, then refreshes the title bar and rebinds every row.
     */
    public void onThemeChanged() {
        updateTheme();

        mTitleBar.refresh();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration and event subscription made in onCreateView.
        getHostActivity().unregisterReceiver(syncReceiver);
        EventCenter.getInstance().unsubscribe(loginEventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void updateTheme() {
        // The shadow shows only under the default theme, the same condition under which
        // containerCallback refuses to intercept.
        titleBarShadow.setVisibility(ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE);
        titleText.setTextColor(ITheme.getColor(R.color.public_title_color, ITheme.TxtColor.one));

        moreButton.setImageDrawable(ITheme.getDrawable(R.drawable.public_more_icon_black, ITheme.FillingColor.seven));

        backButton.setImageDrawable(ITheme.getDrawable(R.drawable.public_back, ITheme.FillingColor.seven));

        newNoteButton.setImageDrawable(ITheme.getThemeDrawable(ITheme.ThemeDrawable.newbutton));

        emptyText.setTextColor(ITheme.getColor(R.color.public_empty_text_color, ITheme.FillingColor.ten));
        emptyImage.setImageDrawable(ITheme.getDrawable(R.drawable.note_list_empty_icon, ITheme
                .FillingColor.ten));

    }

    /**
     * Updates the back button, then sets the title to the public_select_count format filled with
     * count.
     */
    private void updateSelectCount(int count) {
        updateBackButton();
        String format = getHostResources().getString(R.string.public_select_count);
        String text = String.format(format, count);
        titleText.setText(text);
    }

    /**
     * Used when the view is created and whenever selection mode ends.
     */
    protected String getTitleText() {
        return getHostResources().getString(R.string.home);
    }

    protected boolean isSelectMode() {
        return adapter.isSelectionMode();
    }

    protected void exitSelectMode() {
        adapter.setSelectionMode(false);
    }

    private void updateTitle() {
        updateBackButton();
        titleText.setText(getTitleText());
    }

    /**
     * Animates only when the button's visibility differs from the selection state, so repeated
     * count updates do not restart the animation.
     */
    private void updateBackButton() {
        boolean isSelectMode = isSelectMode();
        if ((isSelectMode ? View.VISIBLE : View.GONE) == backButton.getVisibility()) {
            return;
        }

        AnimationUtil.animateVisibility(backButton, isSelectMode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (MainTabController) context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            // The editor (102 from OpenNoteSuccessRunnable, 101 from openNewNote) and search (104)
            // share one path. With no note id in the data the whole list reloads; otherwise only
            // that note's row is updated.
            case 102:
            case 101:
            case 104:
                if (data == null || FileUtil.isNullOrEmpty(data.getDataString())) {
                    refresh();
                } else {
                    final String noteId = data.getDataString();
                    serviceClient.readNoteById(noteId, new NoteServiceClient.ClientCallbackAdapter<Note>() {
                        @Override
                        public void onDeliverData(final Note note) {
                            // The row update runs 300 ms later through EventCenter.
                            EventCenter.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final int index = adapter.indexOf2(note);
                                    // A deleted flag of 1 drops the note from this list.
                                    if (note.getStatus().getDeleted() == 1) {
                                        if (index >= 0) {
                                            adapter.validateViewType(index);
                                        }
                                        return;
                                    }

                                    // A note with a reminder or a group leaves this list through
                                    // moveNoteIfNeeded, which has already handled the row.
                                    if (moveNoteIfNeeded(note, index)) {
                                        return;
                                    }

                                    // To find where the note belongs, a copy of the current items
                                    // receives the note and is sorted. The note's index in that
                                    // copy is the target row, and the adapter's own list is not
                                    // reordered by the sort.
                                    final List<Note> items = new ArrayList<>();
                                    adapter.copyItemsTo(items);

                                    // A note not yet in the list is inserted at its sorted place.
                                    // If the list was at the top and the note lands at 0, the view
                                    // scrolls to show it.
                                    if (index < 0) {
                                        items.add(note);
                                        sorter.sortNotes(items);
                                        int targetIndex = items.indexOf(note);
                                        adapter.insert(targetIndex, note);
                                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                        if (layoutManager.findFirstVisibleItemPosition() == 0 && targetIndex == 0) {
                                            layoutManager.scrollToPositionWithOffset(0, 0);
                                        }
                                    } else {
                                        // An existing note is first replaced in place. For
                                        // example, index 3 with target 0 becomes removeAt(3),
                                        // insertAndNotify(3) and moveItem(3, 0); a target equal to
                                        // the index only notifies a change.
                                        items.remove(index);
                                        items.add(note);
                                        sorter.sortNotes(items);
                                        int targetIndex = items.indexOf(note);

                                        adapter.removeAt(index, false);
                                        adapter.insertAndNotify(index, note, false);

                                        if (index == targetIndex) {
                                            adapter.notifyContentItemChanged(index);
                                        } else {
                                            adapter.moveItem(index, targetIndex, true);
                                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                            if (layoutManager.findFirstVisibleItemPosition() == 0 && targetIndex == 0) {
                                                layoutManager.scrollToPositionWithOffset(targetIndex, 0);
                                            }
                                        }
                                    }
                                }
                            }, 300);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // If the note cannot be read, a Note holding only the id is passed to
                            // indexOf2. A found row goes to validateViewType; otherwise the whole
                            // list reloads.
                            EventCenter.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    NoteInfo info = new NoteInfo();
                                    info.setId(noteId);
                                    Note mockNote = new Note();
                                    mockNote.setInfo(info);
                                    int index = adapter.indexOf2(mockNote);
                                    if (index >= 0) {
                                        adapter.validateViewType(index);
                                    } else {
                                        refresh();
                                    }
                                }
                            }, 300);
                        }
                    });
                }
                break;
            case 1: {
                // Login result: ignored unless the client now reports a signed-in user.
                if (!serviceClient.isSignIn()) {
                    return;
                }

                host.resetToFirstTab();

                serviceClient.readNotes(new NoteServiceClient.ClientCallbackAdapter<List<Note>>() {
                    @Override
                    public void onDeliverData(final List<Note> notes) {
                        // Uses the newly signed-in user's token for attachment requests and gives
                        // the sorter that user before sorting. Unlike refresh, this path starts no
                        // server sync.
                        UserInfo user = serviceClient.getOnlineUser();
                        syncAttachments(user.getToken(), notes);

                        sorter.setUser(user);
                        sorter.sortNotes(notes);

                        EventCenter.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.replaceAll(notes);
                                reportListStat();
                            }
                        });
                    }
                });
            }
            break;
        }
    }

    @Override
    public void updateData(List<Note> notes) {
        // Only sorts the given list with sorter; the adapter is not updated here.
        sorter.sortNotes(notes);
    }

    @Override
    public void setRemind3(final int position, final long remindTime, final int remindAdvanceType) {
        // Positions outside the content items are ignored. Selection mode is left first, and 200
        // ms later the note is read at the same position, so that position must still hold it. The
        // row then goes to validateViewType and a bubble points at tab 1.
        if (position < 0 || position >= adapter.getContentItemCount()) {
            return;
        }

        clearSelection();
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Note note = adapter.getItem(position);
                String noteId = note.getInfo().getId();
                NoteServiceClient.getInstance().setRemind(noteId, remindTime, remindAdvanceType, new
                        NoteServiceClient.ClientCallbackAdapter<>());
                adapter.validateViewType(position);
                BubblePopup.showPopup(host.getBottomPanel().getTabView(1), getHostResources()
                        .getString(R.string.public_had_move_to_remind));
                Statistics.recordEvent("set_remind_success");
            }
        }, 200);
    }

    @Override
    public void removeNotes(List<String> noteIds) {
    }

    @Override
    public void clearSelection() {
        adapter.setSelectionMode(false);
    }

    @Override
    public void onLoginStateChanged(boolean login) {
        // Only a logout reloads the sort option and the list; login is handled through the login
        // event and request code 1.
        if (!login) {
            sorter.reloadSortOption();
            refresh();
        }
    }

    protected void setNewNoteVisible(boolean visible) {
        AnimationUtil.animateVisibility(newNoteButton, visible);
    }

    /**
     * Returns true when the note belongs on another tab. A non-zero remind time points the bubble
     * at tab 1; otherwise a non-empty group id points it at tab 2, so the remind time wins when
     * both are set. An in-range index goes to validateViewType, while -1 for a new note skips that
     * step.
     */
    protected boolean moveNoteIfNeeded(Note srcNote, int index) {
        LogUtil2.error("Note", srcNote.getInfo().getTitle() + " " + index);
        if (srcNote.getStatus().getRemindTime() != 0) {
            if (index >= 0 && index < adapter.getContentItemCount()) {
                adapter.validateViewType(index);
            }
            BubblePopup.showPopup(host.getBottomPanel().getTabView(1), getHostResources().getString(R.string
                    .public_had_move_to_remind));
            return true;
        } else if (!FileUtil.isNullOrEmpty(srcNote.getStatus().getGroupId())) {
            if (index >= 0 && index < adapter.getContentItemCount()) {
                adapter.validateViewType(index);
            }
            BubblePopup.showPopup(host.getBottomPanel().getTabView(2), getHostResources().getString(R
                    .string.public_had_save_to_group));
            return true;
        }
        return false;
    }

    public boolean onBackPressed() {
        // Back leaves selection mode and reports the press as consumed; otherwise it returns false
        // so the caller handles it.
        if (adapter.isSelectionMode()) {
            clearSelection();
            return true;
        }

        return false;
    }

    @Override
    public boolean canShowTop() {
        return true;
    }

    @Override
    public NoteListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public BaseListRecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void refresh() {
        // Returns early before onCreate has set serviceClient. Otherwise it sets the sorter's user
        // so sorting matches the account, then takes either the signed-in path (loadNotes, then a
        // server sync) or the local path (loadLocalNotes).
        if (serviceClient == null) {
            return;
        }

        LogUtil2.error("Note", "list refresh");

        if (serviceClient.isSignIn()) {
            UserInfo user = serviceClient.getOnlineUser();
            sorter.setUser(user);
            loadNotes(user.getId(), user.getToken());
        } else {
            sorter.setUser(null);
            loadLocalNotes();
        }
    }

    protected void setEmptyVisible(int count) {
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }
}
