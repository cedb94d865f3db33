/*
 * Shows a month calendar above a time-ordered list of notes that have reminders, and keeps the two
 * in step. Reminder notes are read through NoteServiceClient. ReadRemindCallback sorts them, and
 * RemindListUpdater fills the list, rebuilds dateMarkMap (note id to its yyyyMMdd day) and redraws
 * the calendar, whose DateFilter marks each day found in that map. Picking a day scrolls the list
 * to the first reminder on or after it, and results returned from the editor and search screens
 * patch the list and the marks in place. Sync broadcasts and delayed runnables posted to
 * EventCenter control the pull-to-refresh spinner, and a long press enters a selection mode that
 * swaps the header and the bottom panel.
 */
package cn.norvavio.note.main.calendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.common.AnimationUtil;
import cn.norvavio.note.common.BaseFragment;
import cn.norvavio.note.common.NetworkErrorTip;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.util.BubblePopup;
import cn.norvavio.note.base.calendar.CalendarLinearLayout;
import cn.norvavio.note.base.calendar.CalendarUtils;
import cn.norvavio.note.base.calendar.CalendarView;
import cn.norvavio.note.base.calendar.DateFilter;
import cn.norvavio.note.base.calendar.DateFilterManager;
import cn.norvavio.note.base.calendar.OnDateChangeListener;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableAdapter;
import cn.norvavio.note.base.recyclerview.SmoothScrollRecyclerView;
import cn.norvavio.note.base.remind.RemindDialog;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.StatRanges;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.main.MainTabController;
import cn.norvavio.note.main.notelist.NoteSorter;
import cn.norvavio.note.main.pager.HomeEditToolbar;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.search.SearchActivity;
import app.util.DateFormats;
import app.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 日历页面
 */
public class CalendarFragment extends BaseFragment implements HomeEditToolbar.PagerPage {
    private View rootView;
    CalendarView calendarView;
    private TextView titleText;
    private ImageView moreButton;
    private ImageView addNoteButton;
    private ImageView backButton;
    private View dailyLayout;
    private PopupWindow morePopup;
    private TextView mondayText;
    private TextView tuesdayText;
    private TextView wednesdayText;
    private TextView thursdayText;
    private TextView fridayText;
    private TextView saturdayText;
    private TextView sundayText;
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;
    private MainTabController mainActivity;
    SmoothScrollRecyclerView remindRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    CalendarListAdapter remindAdapter;
    NoteServiceClient noteService;
    /**
     * The day picked in the calendar. It sets the month title, the scroll target in the list and
     * the default reminder time of a new note.
     */
    Calendar selectedDate = CalendarUtils.newCalendar();
    private DateFilterManager calendarManager;
    /**
     * Renders selectedDate as a four-digit year, a dot and a two-digit month for the title.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy.MM");
    //保存标记过的天的Map key：note.id value:note.dateMark
    ArrayMap<String, String> dateMarkMap = new ArrayMap<>();
    /**
     * Counts manual refreshes from the more popup, and startSync turns every fifth one into a full
     * sync.
     */
    private int syncCounter = 0;
    /**
     * Updates the title, then scrolls the list to the first reminder whose day is on or after the
     * picked day.
     */
    private OnDateChangeListener dateSelectListener = new OnDateChangeListener() {
        @Override
        public void onDateSelected(Calendar calendar) {
            if (calendar == null) {
                return;
            }
            selectedDate = calendar;
            CalendarFragment.this.updateMonthTitle();


            // With no reminders there is nothing to scroll to, but the title has already been
            // updated.
            if (remindAdapter.getContentItemCount() == 0) {
                return;
            }
            int selectionIndex;
            String dateString = DateFormats.format(selectedDate.getTime(), "yyyyMMdd");
            // This linear scan relies on the adapter being sorted by ascending remind time.
            // Fixed-width yyyyMMdd strings compare lexicographically in the same order as the days
            // they stand for. If every reminder falls before the picked day, the loop ends with
            // selectionIndex equal to the item count, one past the last reminder.
            for (selectionIndex = 0; selectionIndex < remindAdapter.getContentItemCount(); selectionIndex++) {
                Note note = (Note) remindAdapter.getItem(selectionIndex);
                String date = DateFormats.format(new Date(note.getProperty().getRemindTime()), "yyyyMMdd");
                if (dateString.compareTo(date) <= 0) {
                    break;
                }
            }
            remindRecyclerView.scrollToPositionSmooth(selectionIndex);
        }
    };
    /**
     * Marks a calendar day when at least one note's reminder falls on it. containsValue scans all
     * entries for each day checked.
     */
    private DateFilter dateMarkFilter = new DateFilter() {
        @Override
        public boolean isAllowed(Date date) {
            String dateString = DateFormats.format(date, "yyyyMMdd");
            return dateMarkMap.containsValue(dateString);
        }
    };
    private LoadMoreListAdapter.OnItemClickListener itemClickListener = new RemindItemClickListener(this);
    /**
     * Enters selection mode with the pressed item already selected. A long press while selecting
     * is ignored, so it does not toggle an item a second time.
     */
    private LoadMoreListAdapter.OnItemLongClickListener itemLongClickListener = new LoadMoreListAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(View view, int position) {
            if (position < 0 || position >= remindAdapter.getItemCount()) {
                return;
            }
            if (remindAdapter.isSelectionMode()) {
                return;
            }
            remindAdapter.setSelectionMode(true);
            remindAdapter.toggleSelection(position);
            Statistics.recordEvent("long_click_in_remind");
        }
    };
    private IntentFilter syncFilter;
    /**
     * pendingRefresh remembers a SYNC_SUCCESS until SYNC_OVER arrives, so the list reloads once
     * per sync run no matter how many success broadcasts come in between.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        boolean pendingRefresh = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "cn.norvavio.note.noteservice.broadcast.SYNC_START":
                    // A new sync cancels spinner-stop runnables left by an earlier run, so an old
                    // timer cannot hide the spinner of this run.
                    EventCenter.getInstance().removeCallbacks(syncErrorRunnable);
                    EventCenter.getInstance().removeCallbacks(refreshEndRunnable);
                    break;
                case "cn.norvavio.note.noteservice.broadcast.SYNC_SUCCESS":
                    if (!pendingRefresh) {
                        pendingRefresh = true;
                    }
                    break;
                case "cn.norvavio.note.noteservice.broadcast.SYNC_OVER":
                    //同步完成后刷新标志为真会刷新界面
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        refresh();
                    }
                    EventCenter.getInstance().removeCallbacks(syncErrorRunnable);
                    EventCenter.getInstance().removeCallbacks(refreshEndRunnable);
                    // The spinner is stopped one second after the sync ends.
                    EventCenter.getInstance().postDelayed(refreshEndRunnable, 1000);
                    break;
                // An alarm changed a reminder, so the list and marks are reloaded from the
                // service.
                case "cn.norvavio.note.noteservice.broadcast.REMIND_CHANGED_BY_ALARM":
                    refresh();
                    break;
            }
        }
    };

    /**
     * Posted one second after SYNC_OVER. It stops the spinner only if it is still showing, and any
     * Throwable raised while doing so is ignored.
     */
    private Runnable refreshEndRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!swipeRefreshLayout.isRefreshing()) {
                    return;
                }
                setRefreshing(false);
            }catch (Throwable e){

            }
        }
    };

    /**
     * Posted one second after a sync error. It hides the network error tip along with the spinner,
     * but only while the spinner is showing.
     */
    private Runnable syncErrorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!swipeRefreshLayout.isRefreshing()) {
                    return;
                }
                NetworkErrorTip.hide();
                setRefreshing(false);
            }catch (Throwable e){

            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MainTabController, otherwise this cast throws
        // ClassCastException. The bottom panel and tab switching are reached through it.
        mainActivity = (MainTabController) context;
    }

    /**
     * Reads from views assigned in onCreateView, so it must run after that. It is called from
     * onActivityCreated and from onThemeChanged.
     */
    private void applyTheme() {
        titleText.setTextColor(ITheme.getColor(R.color.public_title_color, ITheme.TxtColor.one));
        dailyLayout.setBackgroundColor(ITheme.getColor(android.R.color.transparent, ITheme.FillingColor.thirteen));
        moreButton.setImageDrawable(ITheme.getDrawable(R.drawable.public_more_icon_black, ITheme.FillingColor.seven));
        addNoteButton.setImageDrawable(ITheme.getDrawable(ITheme.ThemeDrawable.newbutton));
        backButton.setImageDrawable(ITheme.getDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        mondayText.setTextColor(ITheme.getColor(R.color.calendar_header_color, ITheme.TxtColor.three));
        tuesdayText.setTextColor(ITheme.getColor(R.color.calendar_header_color, ITheme.TxtColor.three));
        wednesdayText.setTextColor(ITheme.getColor(R.color.calendar_header_color, ITheme.TxtColor.three));
        thursdayText.setTextColor(ITheme.getColor(R.color.calendar_header_color, ITheme.TxtColor.three));
        fridayText.setTextColor(ITheme.getColor(R.color.calendar_header_color, ITheme.TxtColor.three));
        saturdayText.setTextColor(ITheme.getColor(R.color.calendar_header_weekend_color, ITheme.TxtColor.three));
        sundayText.setTextColor(ITheme.getColor(R.color.calendar_header_weekend_color, ITheme.TxtColor.three));
        emptyText.setTextColor(ITheme.getColor(R.color.public_empty_text_color, ITheme.FillingColor.ten));
        emptyImage.setImageDrawable(ITheme.getDrawable(R.drawable.calendar_empty_icon, ITheme.FillingColor.ten));
    }


    @Override
    public int getTab() {
        // Tab index 1 is the same index that onActivityResult passes to switchTab after a
        // successful login.
        return 1;
    }

    private void refreshHeader() {
        updateBackButton();
        updateMonthTitle();
    }


    /**
     * Reports the list size bucket at most once per day. On first use the stored time is 0, so the
     * gap is huge and the event is sent. Math.abs also skips reporting when the clock has moved
     * backwards by less than a day.
     */
    final void reportRemindCount() {
        long last = PersistentsMgr.getSharedStorage().getLong(PersistentPublicKeys.LAST_STAT_REMIND_LIST_TIME, 0L);
        final long now = System.currentTimeMillis();
        if (Math.abs(now - last) < 1 * DateUtils.DAY_IN_MILLIS) {
            return;
        }
        PersistentsMgr.getSharedStorage().putLong(PersistentPublicKeys.LAST_STAT_REMIND_LIST_TIME, now);
        String label = StatRanges.rangeLabel(remindAdapter.getContentItemCount());
        Statistics.recordEventWithValue("note_home_remind_list_count", label);
    }

    /**
     * Confirming starts LoginActivity with request code 1, and onActivityResult handles the
     * result.
     */
    private void showLoginDialog() {
        CustomDialog dialog = new CustomDialog(getActivity());
        dialog.setMessageRes(R.string.me_login_prompt);
        dialog.setNegativeButtonById(R.string.public_cancel, null);
        dialog.setPositiveButtonById(R.string.public_ok, R.color.dialog_item_important_background, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginActivity.startFromFragment(CalendarFragment.this, 1);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The "today" entry is enabled only outside selection mode and only when the picked day is not
     * today. When disabled it is dimmed to 30% alpha. Nothing changes if the state is already
     * right.
     */
    private void updateTodayButton(View todayLayout) {
        //如果不为今天，启用>>>todayButton
        final boolean isEnabledInPresentMode = !remindAdapter.isSelectionMode();
        boolean enabled = isEnabledInPresentMode && !DateUtils.isToday(selectedDate.getTimeInMillis());
        //没变返回
        if (enabled == todayLayout.isEnabled()) {
            return;
        }
        todayLayout.setEnabled(enabled);
        todayLayout.setAlpha(enabled ? 1.0f : .3f);
    }

    /**
     * Does nothing without a logged-in user. fullSync is true when the counter is a nonzero
     * multiple of 5: the fifth manual refresh makes it 5, which requests a full sync and resets
     * the counter to 0.
     */
    final void startSync() {
        UserInfo loginUser = noteService.getOnlineUser();
        if (loginUser == null){
            return;
        }
        boolean fullSync = 0 != syncCounter && 0 == syncCounter % 5;
        if (fullSync) {
            syncCounter = 0;
        }

        noteService.syncNotes(loginUser.getToken(), loginUser.getId(),
                fullSync, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        // On failure, pending spinner-stop runnables are replaced by the error
                        // handler, which runs one second later.
                        EventCenter.getInstance().removeCallbacks(syncErrorRunnable);
                        EventCenter.getInstance().removeCallbacks(refreshEndRunnable);
                        EventCenter.getInstance().postDelayed(syncErrorRunnable, 1000);
                    }
                });
    }

    /**
     * The popup and its click handlers are built only once. The theme colours and the enabled
     * state of the "today" entry are applied again on every call, so theme or selection changes
     * show up the next time it opens.
     */
    private PopupWindow getMorePopup(Context context) {
        if (morePopup == null) {
            View popupLayout = LayoutInflater.from(context).inflate(R.layout.calendar_more_popup, null);
            popupLayout.findViewById(R.id.today_layout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            morePopup.dismiss();
                            Calendar calendar = new GregorianCalendar();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendarView.setSelectDate(calendar);
                            Statistics.recordEvent("click_today");
                        }
                    });
            popupLayout.findViewById(R.id.refresh_layout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            morePopup.dismiss();
                            if (noteService.isSignIn()) {
                                // Counted before loading. Because loadRemindNotes(true) passes
                                // refreshing=true, RemindListUpdater calls startSync once the list
                                // has been applied.
                                ++syncCounter;
                                loadRemindNotes(true);
                                setRefreshing(true);
                            } else {
                                showLoginDialog();
                            }
                            Statistics.recordEvent("sync_in_calendar");
                        }
                    });
            popupLayout.findViewById(R.id.search_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    morePopup.dismiss();
                    SearchActivity.start(CalendarFragment.this, 104);
                    Statistics.recordEvent("search_in_remind");
                }
            });

            morePopup = NoteDialogs.createDropDownPopup(popupLayout, getActivity());
        }

        View contentView = morePopup.getContentView();

        contentView.setBackgroundDrawable(ITheme.getDrawable(R.drawable.public_more_popup_bg, ITheme.FillingColor.twelve));
        contentView.findViewById(R.id.calendar_today_dividing_line1).setBackgroundColor(ITheme.getColor(R.color
                .public_dividing_line_color, ITheme.FillingColor.three));

        contentView.findViewById(R.id.calendar_today_dividing_line2).setBackgroundColor(ITheme.getColor(R.color
                .public_dividing_line_color, ITheme.FillingColor.three));

        ((ImageView) contentView.findViewById(R.id.calendar_today_icon)).setImageDrawable(ITheme
                .getDrawable(R.drawable.calendar_return_today, ITheme.TxtColor.one));
        ((TextView) contentView.findViewById(R.id.calendar_today_text)).setTextColor(ITheme.getColor(R.color.more_popup_text_color,
                ITheme.TxtColor.one));

        ((ImageView) contentView.findViewById(R.id.calendar_refresh_icon)).setImageDrawable(ITheme
                .getDrawable(R.drawable.public_sync_icon, ITheme.TxtColor.one));
        ((TextView) contentView.findViewById(R.id.calendar_refresh_text)).setTextColor(ITheme.getColor(R.color.more_popup_text_color,
                ITheme.TxtColor.one));

        ((ImageView) contentView.findViewById(R.id.calendar_search_icon)).setImageDrawable(ITheme
                .getDrawable(R.drawable.public_search_icon, ITheme.TxtColor.one));
        ((TextView) contentView.findViewById(R.id.calendar_search_text)).setTextColor(ITheme.getColor(R.color.more_popup_text_color,
                ITheme.TxtColor.one));
        updateTodayButton(morePopup.getContentView().findViewById(R.id.today_layout));
        return morePopup;
    }

    /**
     * Animates only when the visibility actually has to change, so repeated calls do not restart
     * the animation.
     */
    private void updateBackButton() {
        View back = rootView.findViewById(R.id.back);

        boolean visible = remindAdapter.isSelectionMode();
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (visibility == back.getVisibility()) {
            return;
        }

        AnimationUtil.animateVisibility(back, visible);
    }

    private void updateMonthTitle() {
        String timeString = monthFormat.format(selectedDate.getTime());
        titleText.setText(timeString);
    }

    /**
     * Replaces the month title with the selection count, which is filled into the format string.
     */
    private void showSelectCount(int count) {
        updateBackButton();
        String text = String.format(getResources().getString(R.string.public_select_count), count);
        titleText.setText(text);
    }

    private NoteServiceClient.ClientCallbackAdapter<List<Note>> createRemindCallback(final boolean refreshing) {
        return new ReadRemindCallback(this, refreshing);
    }

    /**
     * The swipe gesture is enabled only while the spinner shows, so a user cannot start a refresh
     * by pulling; refreshes come from the popup menu.
     */
    private void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
        swipeRefreshLayout.setEnabled(refreshing);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the filter and the receiver registered in onCreateView.
        calendarManager.setFilter((DateFilter) null);
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the calendar marks only while the fragment is visible.
        if (isFragmentVisible()) {
            calendarView.refresh();
        }
    }

    /**
     * Consumes the back press to leave selection mode, and otherwise lets the host handle it.
     */
    public boolean handleBackPress() {
        if (remindAdapter.isSelectionMode()) {
            clearSelection();
            return true;
        }

        return false;
    }

    @Override
    public boolean canShowTop() {
        return true;
    }

    public void onThemeChanged() {
        applyTheme();
        CommonTitleBar titleBar = (CommonTitleBar) getView().findViewById(R.id.common_title_bar_calendar);
        titleBar.refresh();
        calendarView.refreshTheme();
        remindAdapter.notifyDataSetChanged();
    }

    /**
     * Relies on calendarManager and syncFilter having been created in onCreate. The selection
     * listener reads addNoteButton when it is called, so assigning that field later in this method
     * is fine.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.calendar_fragment, container, false);
        mondayText = (TextView)contentView.findViewById(R.id.monday);
        tuesdayText = (TextView)contentView.findViewById(R.id.tuesday);
        wednesdayText = (TextView)contentView.findViewById(R.id.wednesday);
        thursdayText = (TextView)contentView.findViewById(R.id.thursday);
        fridayText = (TextView)contentView.findViewById(R.id.friday);
        saturdayText = (TextView)contentView.findViewById(R.id.saturday);
        sundayText = (TextView)contentView.findViewById(R.id.sunday);
        dailyLayout = contentView.findViewById(R.id.daily_layout);
        titleText = (TextView) contentView.findViewById(R.id.calendar_title_text);
        moreButton = (ImageView) contentView.findViewById(R.id.more);
        moreButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupWindow pop = getMorePopup(view.getContext());
                        pop.showAsDropDown(view, 0, getResources().getDimensionPixelOffset(R.dimen.more_y_off));
                    }
                });
        updateMonthTitle();
        calendarView = (CalendarView) contentView.findViewById(R.id.note_calendar_view);
        calendarView.setOnSelectListener(dateSelectListener);
        CalendarLinearLayout calendarLinearLayout = (CalendarLinearLayout) contentView.findViewById(R.id.calendar_linear_layout);
        calendarLinearLayout.setCalendarView(calendarView);
        remindRecyclerView = (SmoothScrollRecyclerView) contentView.findViewById(R.id.note_remind_recycler_view);
        remindRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.public_color_swipe_refresh_layout_1, R.color.public_color_swipe_refresh_layout_2,
                R.color.public_color_swipe_refresh_layout_3, R.color.public_color_swipe_refresh_layout_4);
        // Kept disabled until setRefreshing(true) turns it on.
        swipeRefreshLayout.setEnabled(false);

        emptyView = contentView.findViewById(R.id.calendar_empty_view);
        emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.empty_calendar_list_text);
        emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);
        emptyImage.setImageResource(R.drawable.calendar_empty_icon);

        remindAdapter = new CalendarListAdapter();
        remindAdapter.setClickListener(itemClickListener);
        remindAdapter.setLongClickListener(itemLongClickListener);
        remindAdapter.setDataChangedListener(new LoadMoreListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged(int remindSize) {
                // The empty placeholder is shown exactly when the list holds no reminders.
                emptyView.setVisibility(remindSize == 0 ? View.VISIBLE : View.GONE);
            }
        });
        remindAdapter.setSelectionListener(new SelectableAdapter.SelectionListener() {

            @Override
            public void onSelectionModeChanged(boolean inSelectionMode) {
                View addButton = addNoteButton;
                // Entering selection mode hides the add and more buttons, shows the note-list
                // bottom panel and puts the count in the title. Leaving it restores the buttons,
                // hides the panels and brings back the back button state and month title.
                if (inSelectionMode) {
                    AnimationUtil.animateVisibility(addButton, false);
                    mainActivity.getBottomPanel().showNoteList(CalendarFragment.this);
                    showSelectCount(remindAdapter.getSelectedCount());
                } else {
                    AnimationUtil.animateVisibility(addButton, true);
                    mainActivity.getBottomPanel().hidePanels();
                    refreshHeader();
                }
                AnimationUtil.animateVisibility(moreButton, !inSelectionMode);
            }

            @Override
            public void onSelectionCountChanged(int selectionCount) {
                showSelectCount(selectionCount);
                mainActivity.getBottomPanel().selectNoteGroup(selectionCount);
            }
        });
        remindRecyclerView.setAdapter(remindAdapter);
        // Installs the mark filter on the shared DateFilterManager instance; onDestroy clears it
        // again.
        calendarManager.setFilter(dateMarkFilter);
        getActivity().registerReceiver(syncReceiver, syncFilter);
        addNoteButton = (ImageView) contentView.findViewById(R.id.note_new);
        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar today = CalendarUtils.newCalendar();
                // If the picked day is today, the new note gets RemindDialog's default time.
                // Otherwise it gets 10:00 local time on the picked day: GregorianCalendar(year,
                // month, day, 10, 0).
                if (selectedDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                        selectedDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                        selectedDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                    long initialTime = RemindDialog.defaultRemindTime();
                    EditNoteActivity.startNewNoteWithOptions(CalendarFragment.this, 101, initialTime, null);
                } else {
                    Calendar calendar = new GregorianCalendar(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), 10, 0);
                    long initialTime = calendar.getTimeInMillis();
                    EditNoteActivity.startNewNoteWithOptions(CalendarFragment.this, 101, initialTime, null);
                }
            }
        });

        backButton = (ImageView) contentView.findViewById(R.id.back);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (remindAdapter.isSelectionMode()) {
                    clearSelection();
                }
            }
        });
        rootView = contentView;
        return contentView;
    }

    /**
     * 清除选择
     */
    @Override
    public void clearSelection() {
        remindAdapter.setSelectionMode(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is login, 101 is a new note, 102 is editing a note and 104 is search.
        // For the note codes, the returned data string is the note id.
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case 1:
                if (noteService.isSignIn()) {
                    mainActivity.switchTab(1);
                }
                break;
            case 102:
            case 101:
            case 104:

                // Without a note id the whole list is reloaded instead of being patched.
                if (null == data || FileUtil.isNullOrEmpty(data.getDataString())) {
                    refresh();
                    return;
                }

                final String noteId = data.getDataString();
                noteService.readNoteById(noteId, new NoteServiceClient.ClientCallbackAdapter<Note>() {
                    @Override
                    public void onDeliverData(final Note note) {
                        // The list is patched on EventCenter 300 ms after the note is read.
                        // noteIndex is negative when the note is not in the list yet.
                        EventCenter.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int noteIndex = remindAdapter.indexOf2(note);
                                // A note deleted in the editor leaves the list and its
                                // calendar mark.
                                if (1 == note.getProperty().getDeleted()) {
                                    if (0 <= noteIndex) {
                                        dateMarkMap.remove(note.getInfo().getId());
                                        calendarView.refresh();
                                        remindAdapter.removeAt(noteIndex, true);
                                    }
                                    return;
                                }
                                // A remind time of 0 means the reminder was cleared, so the note
                                // leaves the list and the calendar. The bubble points at tab 0
                                // when the note has no group and at tab 2 when it has one.
                                if (note.getProperty().getRemindTime() == 0) {
                                    //日历提示“已发送到首页”
                                    dateMarkMap.remove(note.getInfo().getId());
                                    calendarView.refresh();
                                    if (0 <= noteIndex && noteIndex < remindAdapter.getItemCount()) {
                                        remindAdapter.removeAt(noteIndex, true);
                                    }
                                    View view = null;
                                    String infoText = "";
                                    if (FileUtil.isNullOrEmpty(note.getProperty().getGroupId())) {
                                        view = mainActivity.getBottomPanel().getTabView(0);
                                        infoText = getResources().getString(R.string.public_had_back_to_home);
                                    } else {
                                        view = mainActivity.getBottomPanel().getTabView(2);
                                        infoText = getResources().getString(R.string.public_had_save_to_group);
                                    }
                                    BubblePopup.showPopup(view, infoText);
                                } else {
                                    // removedNotes is a sorted copy of the list that is used only
                                    // to find the note's new position. For example, with three
                                    // rows and the edited note at index 1 moved after the others,
                                    // remove, add and sort give dataIndex 2, so moveItem(1, 2)
                                    // runs.
                                    List<Note> removedNotes = new ArrayList<>();
                                    remindAdapter.copyItemsTo(removedNotes);
                                    if (noteIndex < 0) {//add
                                        removedNotes.add(note);
                                        Collections.sort(removedNotes, NoteSorter.createTimeAscComparator);
                                        int dataIndex = removedNotes.indexOf(note);
                                        remindAdapter.insert(dataIndex, note);
                                        // If the list was at the top and the new note sorts first,
                                        // scroll to the top so the note is visible.
                                        if (0 == ((LinearLayoutManager) remindRecyclerView.getLayoutManager())
                                                .findFirstVisibleItemPosition() && 0 == dataIndex) {
                                            ((LinearLayoutManager) remindRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0,0);
                                        }
                                    } else {
                                        removedNotes.remove(noteIndex);
                                        removedNotes.add(note);
                                        Collections.sort(removedNotes, NoteSorter.createTimeAscComparator);
                                        int dataIndex = removedNotes.indexOf(note);
                                        remindAdapter.removeAt(noteIndex, false);
                                        remindAdapter.insertAndNotify(noteIndex, note, false);
                                        if (noteIndex == dataIndex) {//update
                                            remindAdapter.notifyItemChanged(noteIndex);
                                        } else {//move
                                            remindAdapter.moveItem(noteIndex, dataIndex, true);
                                            if (0 == ((LinearLayoutManager) remindRecyclerView.getLayoutManager())
                                                    .findFirstVisibleItemPosition() && 0 == dataIndex) {
                                                ((LinearLayoutManager) remindRecyclerView.getLayoutManager()).scrollToPositionWithOffset(dataIndex,0);
                                            }
                                        }
                                    }
                                    // The mark is re-keyed to the note's current reminder day,
                                    // since the reminder time may have changed.
                                    dateMarkMap.remove(note.getInfo().getId());
                                    Date date = new Date(note.getProperty().getRemindTime());
                                    String value = DateFormats.format(date, "yyyyMMdd");
                                    dateMarkMap.put(note.getInfo().getId(), value);
                                    calendarView.refresh();
                                }
                            }
                        }, 300l);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // If the note cannot be read, it is treated as gone: its row and mark are
                        // removed when it is listed, and otherwise the list is reloaded.
                        EventCenter.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NoteInfo noteInfo = new NoteInfo();
                                noteInfo.setId(noteId);
                                Note note = new Note();
                                note.setInfo(noteInfo);
                                int index = remindAdapter.indexOf2(note);
                                if (0 <= index) {
                                    dateMarkMap.remove(noteId);
                                    calendarView.refresh();
                                    remindAdapter.removeAt(index, true);
                                } else {
                                    refresh();
                                }
                            }
                        }, 300l);
                    }
                });
                break;
        }
    }

    @Override
    public void setRemind3(final int index, final long remindTime, final int repeatType) {
        if (index < 0 || index >= remindAdapter.getItemCount()) {
            return;
        }

        clearSelection();

        final String noteSid = remindAdapter.getItem(index).getInfo().getId();
        if (remindTime > 0) {
            NoteServiceClient.getInstance().setRemind(noteSid, remindTime, repeatType,
                    new NoteServiceClient.ClientCallbackAdapter<Void>());
            refresh();
            Statistics.recordEvent("change_remind_success");
        } else {
            remindRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NoteServiceClient.getInstance().setRemind(noteSid, remindTime, repeatType,
                            new NoteServiceClient.ClientCallbackAdapter<Void>());
                    remindAdapter.removeAt(index, true);

                    dateMarkMap.remove(noteSid);
                    calendarView.refresh();
                    View view = mainActivity.getBottomPanel().getTabView(0);
                    String infoText = getResources().getString(R.string.public_had_back_to_home);
                    BubblePopup.showPopup(view, infoText);
                    Statistics.recordEvent("delete_remind_success");
                }
            }, 200);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The list is reloaded every time the fragment becomes visible.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public SelectableAdapter getAdapter() {
        return remindAdapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyTheme();
        refresh();
    }

    @Override
    public void removeNotes(List<String> noteSids) {
        // Drops only the calendar marks for these ids, then redraws the calendar.
        dateMarkMap.removeAll(noteSids);
        calendarView.refresh();
    }

    @Override
    public void refresh() {
        loadRemindNotes(false);
    }

    @Override
    public void updateData(List<Note> residualNotes) {
        // Sorts the given list in place by ascending remind time and changes nothing else.
        Collections.sort(residualNotes, NoteSorter.createTimeAscComparator);
    }

    @Override
    public BaseListRecyclerView getRecyclerView() {
        return remindRecyclerView;
    }

    /**
     * Does nothing before onCreate has set noteService. With refreshView set to true, a sync
     * follows once the list has been applied.
     */
    public void loadRemindNotes(boolean refreshView) {
        if (noteService == null) {
            return;
        }

        noteService.readRemindNotes(createRemindCallback(refreshView));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noteService = NoteServiceClient.getInstance();
        calendarManager = DateFilterManager.getInstance();
        syncFilter = new IntentFilter();
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_START");
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_SUCCESS");
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.SYNC_OVER");
        syncFilter.addAction("cn.norvavio.note.noteservice.broadcast.REMIND_CHANGED_BY_ALARM");
    }

}
