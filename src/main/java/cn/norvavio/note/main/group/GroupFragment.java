/*
 * Shows the user's note groups in a swipe-to-refresh list, with a title bar, an empty view and a
 * drop-down menu for editing, syncing and searching. Every reload goes through refreshGroups().
 * Signed-out users get a plain read in loadGroups(). Signed-in users go through GroupSyncCallback,
 * GroupSyncRunnable and the other package-private callbacks, which reach back into refreshLayout,
 * groupAdapter, noteServiceClient and syncCount. The adapter's selection mode drives the title
 * text, whether swipe refresh is enabled, the back and more buttons, and the host's bottom edit
 * panel. noteServiceClient must be set in onCreate(), and the views in onCreateView(), before
 * these paths run.
 */
package cn.norvavio.note.main.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableListAdapter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.common.AnimationUtil;
import cn.norvavio.note.common.BaseFragment;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.main.MainTabController;
import cn.norvavio.note.main.pager.EditGroupController;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.search.SearchActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class GroupFragment extends BaseFragment
        implements View.OnClickListener, EditGroupController.EditGroupListener {

    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;
    /**
     * Package-private so the sync runnables in this package can stop the refresh spinner.
     */
    SwipeRefreshLayout refreshLayout;
    private BaseListRecyclerView groupRecycler;
    private View titleBarShadow;
    /**
     * Receives taps on groups; while null, a tap outside selection mode does nothing.
     */
    private GroupNavigator selectListener;
    /**
     * Package-private because ExistResultRunnable and GroupSyncRunnable update it directly.
     */
    GroupListAdapter groupAdapter;
    /**
     * Built on the first tap of the more button and reused after that; see getMorePopup().
     */
    private PopupWindow morePopup;
    /**
     * The host, cast in onAttach(); a host that does not implement MainTabController fails there
     * with a ClassCastException.
     */
    private MainTabController mainActivity;
    /**
     * Set in onCreate(); refreshGroups() returns early while it is still null.
     */
    NoteServiceClient noteServiceClient;
    /**
     * Counts refreshes started by the user, by swipe or from the menu; GroupSyncRunnable reads it
     * and resets it to zero on every fifth one.
     */
    int syncCount;
    /**
     * Static, so every instance shares it and it outlives the fragment; it records whether
     * selection mode was entered by a long click or by the menu button, and is sent with each
     * note_group_setting event.
     */
    public static String openSource = "longclick";

    /**
     * Recolours the title bar, the buttons and the empty view from ITheme, and shows the shadow
     * only in the default theme. It needs the views bound in onCreateView(), which is why
     * onActivityCreated() and onThemeChanged() call it.
     */
    private void applyTheme() {
        titleBarShadow.setVisibility((ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE));
        titleText.setTextColor(ITheme.getColor(R.color.public_title_color, ITheme.TxtColor.one));
        backButton.setImageDrawable(ITheme.getDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        moreButton.setImageDrawable(ITheme.getDrawable(R.drawable.public_more_icon_black, ITheme.FillingColor.seven));
        emptyText.setTextColor(ITheme.getColor(R.color.public_empty_text_color, ITheme.FillingColor.ten));
        emptyImage.setImageDrawable(ITheme.getDrawable(R.drawable.group_empty_icon, ITheme.FillingColor.ten));
    }

    /**
     * Signed-out path: reads the groups, sorts them, then through EventCenter leaves edit mode,
     * replaces the adapter contents and stops any running spinner. No sync is started here.
     */
    private void loadGroups() {
        noteServiceClient.readGroups(
                new NoteServiceClient.ClientCallbackAdapter<List<NoteGroup>>() {
                    @Override
                    public void onDeliverData(final List<NoteGroup> groups) {
                        // The delivered list is sorted in place before the same list is handed to
                        // the adapter.
                        Collections.sort(groups, new GroupDateComparator());
                        EventCenter.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                // Edit mode is forced off on this path; on the signed-in path
                                // ReadExistCallback decides it instead.
                                groupAdapter.setEditMode(false);
                                groupAdapter.replaceAll(groups);
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Asks for a name, builds a group with a fresh id from FileUtils.generateUniqueName() and
     * saves it. The group the client returns, not the local object, is what gets inserted into the
     * list.
     */
    private void createGroup() {
        NoteDialogs.showNewGroupDialog(getActivity(), new Callback<String>() {
            @Override
            public void onResult(String name) {
                final NoteGroup group = new NoteGroup();
                group.setId(FileUtils.generateUniqueName());
                group.setName(name);

                noteServiceClient.createOrUpdateGroup(group,
                        new NoteServiceClient.ClientCallbackAdapter<NoteGroup>() {
                            @Override
                            public void onDeliverData(final NoteGroup created) {
                                EventCenter.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Index 0 puts the new group first, ahead of the
                                        // date-sorted groups, until the next reload sorts the list
                                        // again.
                                        groupAdapter.insert(0, created);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Records a note_group_setting event with action none and the current openSource, sent when
     * selection mode is left by a back press or the back button. Any exception while building or
     * recording it is swallowed, so the caller's action still completes.
     */
    private void reportSettingEvent(){
        try {
            JSONObject paramsObj = new JSONObject();
            paramsObj.put("from", openSource);
            paramsObj.put("action", "none");
            Statistics.recordEventParams(paramsObj, "note_group_setting");
        } catch (Throwable e) {

        }
    }

    /**
     * Enables the view only when the adapter is not in selection mode and holds at least one
     * content item; a disabled view is dimmed to alpha 0.3. It returns early when the state
     * already matches, so alpha changes only together with enablement. Example: outside selection
     * with 0 groups, enable is false and the view drops to 0.3.
     */
    private void updateViewEnabled(View view) {
        final boolean enable = !groupAdapter.isSelectionMode() && groupAdapter.getContentItemCount() != 0;
        if (enable == view.isEnabled()) {
            return;
        }
        view.setEnabled(enable);
        view.setAlpha(enable ? 1.0f : 0.3f);
    }

    /**
     * Signed-in path: GroupSyncCallback receives the read and carries token, userId and refresh on
     * to the later sync steps.
     */
    private void loadGroupsAndSync(final String token, final String userId, final boolean refresh) {
        noteServiceClient.readGroups(new GroupSyncCallback(this, userId, refresh, token));
    }

    /**
     * Asks the user to sign in. OK starts LoginActivity with request code 1, and
     * onActivityResult() handles the RESULT_OK that comes back for that code.
     */
    private void showLoginPrompt() {
        CustomDialog dialog = new CustomDialog(getActivity());
        dialog.setMessageRes(R.string.me_login_prompt);
        dialog.setNegativeButtonById(R.string.public_cancel, null);
        dialog.setPositiveButtonById(R.string.public_ok, R.color.dialog_item_important_background,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginActivity.startFromFragment(GroupFragment.this, 1);
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Inflates the menu and wires its three rows only once. On every call it reapplies the theme
     * colours, so a theme change between openings is picked up, and it rechecks whether the
     * setting row is enabled.
     */
    private PopupWindow getMorePopup(Context context) {
        if (morePopup == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.group_more_popup, null);
            contentView.findViewById(R.id.setting_layout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each row dismisses the popup before acting.
                            morePopup.dismiss();
                            // Selection starts on item 0 only when at least one group exists, and
                            // only then is the statistics source marked as button.
                            if (groupAdapter.getContentItemCount() > 0) {
                                groupAdapter.startSelection(0);
                                openSource = "button";
                            }
                        }
                    });
            contentView.findViewById(R.id.refresh_layout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            morePopup.dismiss();
                            // A sync from the menu counts toward syncCount in the same way as a
                            // swipe; signed-out users get the login prompt instead.
                            if (noteServiceClient.isSignIn()) {
                                syncCount++;
                                refreshList();
                                // The spinner is switched on by hand because no swipe gesture
                                // started it; the posted sync runnables switch it off again.
                                refreshLayout.setRefreshing(true);
                            } else {
                                showLoginPrompt();
                            }
                            Statistics.recordEvent("sync_in_group");
                        }
                    });
            contentView.findViewById(R.id.search_layout).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            morePopup.dismiss();
                            // Search is started with request code 104; onActivityResult() acts
                            // only on code 1.
                            SearchActivity.start(GroupFragment.this, 104);
                            Statistics.recordEvent("search_in_group");
                        }
                    });

            // The listeners above read morePopup when clicked, which can only happen after this
            // assignment, so they never see it as null.
            morePopup = NoteDialogs.createDropDownPopup(contentView, getActivity());
        }

        View contentView = morePopup.getContentView();
        contentView.setBackgroundDrawable(
                ITheme.getDrawable(R.drawable.public_more_popup_bg, ITheme.FillingColor.twelve));

        contentView.findViewById(R.id.group_setting_dividing_line1)
                .setBackgroundColor(
                        ITheme.getColor(
                                R.color.public_dividing_line_color,
                                ITheme.FillingColor.three));
        contentView.findViewById(R.id.group_setting_dividing_line2)
                .setBackgroundColor(
                        ITheme.getColor(
                                R.color.public_dividing_line_color,
                                ITheme.FillingColor.three));

        ((ImageView) contentView.findViewById(R.id.group_setting_icon)).setImageDrawable(
                ITheme.getDrawable(R.drawable.group_setting, ITheme.TxtColor.one));
        ((TextView) contentView.findViewById(R.id.group_setting_text))
                .setTextColor(
                        ITheme.getColor(
                                R.color.more_popup_text_color,
                                ITheme.TxtColor.one));

        ((ImageView) contentView.findViewById(R.id.group_refresh_icon)).setImageDrawable(
                ITheme.getDrawable(R.drawable.public_sync_icon, ITheme.TxtColor.one));
        ((TextView) contentView.findViewById(R.id.group_refresh_text)).setTextColor(
                ITheme.getColor(R.color.more_popup_text_color, ITheme.TxtColor.one));

        ((ImageView) contentView.findViewById(R.id.group_search_icon)).setImageDrawable(
                ITheme.getDrawable(R.drawable.public_search_icon, ITheme.TxtColor.one));
        ((TextView) contentView.findViewById(R.id.group_search_text)).setTextColor(
                ITheme.getColor(R.color.more_popup_text_color, ITheme.TxtColor.one));

        // The setting row is greyed out when there are no groups or when selection is already
        // active.
        View settingLayout = morePopup.getContentView().findViewById(R.id.setting_layout);
        updateViewEnabled(settingLayout);
        return morePopup;
    }

    /**
     * Animates the back button only when its visibility has to change: visible in selection mode,
     * gone otherwise.
     */
    private void updateBackButton() {
        final boolean selectionMode = groupAdapter.isSelectionMode();
        int visibility = selectionMode ? View.VISIBLE : View.GONE;
        if (visibility == backButton.getVisibility()) {
            return;
        }
        AnimationUtil.animateVisibility(backButton, selectionMode);
    }

    /**
     * Shows the empty view only when there are no content items and the adapter reports exactly
     * one header item; with any other header count it stays hidden. Package-private so
     * ExistResultRunnable can call it.
     */
    void updateEmptyView(int contentCount) {
        final boolean showEmpty = contentCount == 0 && groupAdapter.getHeaderItemCount() == 1;
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * On a group-sync-success broadcast it reloads with refresh false, so GroupSyncRunnable only
     * stops the spinner instead of calling syncGroups() again.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "cn.norvavio.note.noteservice.broadcast.GROUP_SYNC_SUCCESS":
                    refreshGroups(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume while visible triggers a reload with sync.
        if (isVisible()) {
            refreshGroups(true);
        }
    }

    /**
     * Called by the host on back press. In selection mode it leaves selection, records the
     * statistics event and returns true to consume the press; otherwise it returns false.
     */
    public boolean handleBackPressed() {
        if (groupAdapter.isSelectionMode()) {
            clearSelection();
            reportSettingEvent();
            return true;
        }
        return false;
    }

    /**
     * Reapplies theme colours to this fragment's views, the title bar and every list row;
     * getView() must be non-null, so the view has to exist when this is called.
     */
    public void onThemeChanged() {
        applyTheme();

        final CommonTitleBar titleBar =
                (CommonTitleBar) getView().findViewById(R.id.common_title_bar);
        titleBar.refresh();

        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.group_fragment, container, false);

        backButton = (ImageView) view.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.title_text);
        titleBarShadow = view.findViewById(R.id.group_title_bar_shadow);
        moreButton = (ImageView) view.findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.empty_group_text);
        emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);
        emptyImage.setImageResource(R.drawable.group_empty_icon);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.public_color_swipe_refresh_layout_1,
                R.color.public_color_swipe_refresh_layout_2,
                R.color.public_color_swipe_refresh_layout_3,
                R.color.public_color_swipe_refresh_layout_4);
        // A swipe counts toward syncCount and then reloads with sync.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncCount++;
                refreshGroups(true);
            }
        });


        groupRecycler = (BaseListRecyclerView) view.findViewById(R.id.group_recycler);

        groupAdapter = new GroupListAdapter();
        groupAdapter.setItemClickListener(new LoadMoreListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In selection mode a tap selects the item; otherwise the group's id and name go
                // to selectListener.
                if (groupAdapter.isSelectionMode()) {
                    groupAdapter.selectPosition(position);
                } else {
                    NoteGroup group = groupAdapter.getItem(position);
                    String groupId = group.getId();
                    String groupText = group.getName();
                    if (selectListener != null) {
                        selectListener.showGroup(groupId, groupText);
                    }
                }
            }
        });

        groupAdapter.setItemLongClickListener(new LoadMoreListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // Ignores positions outside the content items, and long presses while selection is
                // already active.
                if (position < 0 || position >= groupAdapter.getContentItemCount()) {
                    return;
                }

                if (groupAdapter.isSelectionMode()) {
                    return;
                }

                // Starts selection at the pressed item and marks the statistics source as
                // longclick.
                groupAdapter.startSelection(position);
                openSource = "longclick";
            }
        });

        groupAdapter.setNewGroupClickListener(new LoadMoreListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 creates a new group and position 1 opens the default group under the
                // id DEFAULT_GROUP_ID; any other position does nothing.
                switch (position) {
                    case 0:
                        createGroup();
                        break;
                    case 1:
                        if (selectListener != null) {
                            selectListener.showGroup(
                                    "DEFAULT_GROUP_ID",
                                    getString(R.string.group_default_name));
                        }
                        break;
                }
            }
        });

        // Keeps the empty view in step with every data change the adapter reports.
        groupAdapter.setDataChangedListener(new LoadMoreListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged(int contentCount) {
                updateEmptyView(contentCount);
            }
        });

        groupAdapter.setSelectionListener(new SelectableListAdapter.SelectionListener() {
            @Override
            public void onSelectionModeChanged() {
                // Turning selection on sets the edit title, disables swipe refresh and shows the
                // host's edit-group panel with this fragment as its listener; turning it off
                // reverses all three.
                if (groupAdapter.isSelectionMode()) {
                    titleText.setText(R.string.group_edit);
                    refreshLayout.setEnabled(false);
                    mainActivity.getBottomPanel().showEditGroup(GroupFragment.this);
                } else {
                    titleText.setText(R.string.group);
                    refreshLayout.setEnabled(true);
                    mainActivity.getBottomPanel().hidePanels();
                }
                updateBackButton();
                // The more button is visible only outside selection mode, the opposite of the back
                // button.
                AnimationUtil.animateVisibility(moreButton, !groupAdapter.isSelectionMode());
            }

            @Override
            public void onSelected(int selected) {
                // Each selection change records a note_group_setting event with action change;
                // failures are ignored.
                try {
                    JSONObject paramsObj = new JSONObject();
                    paramsObj.put("from", openSource);
                    paramsObj.put("action", "change");
                    Statistics.recordEventParams(paramsObj, "note_group_setting");
                } catch (Throwable e) {

                }
            }
        });

        groupRecycler.setAdapter(groupAdapter);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("cn.norvavio.note.noteservice.broadcast.GROUP_SYNC_SUCCESS");

        // Registered on the host activity, so it outlives the view and must be unregistered in
        // onDestroyView().
        getActivity().registerReceiver(syncReceiver, filter);

        return view;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public GroupFragment setSelectListener(GroupNavigator selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    /**
     * Part of EditGroupListener, which the bottom panel receives through showEditGroup(this).
     */
    @Override
    public void clearSelection() {
        groupAdapter.clearSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Only request code 1, the login started by showLoginPrompt(), is handled; after a
        // successful sign-in the host is told switchTab(2).
        switch (requestCode) {
            case 1:
                if (noteServiceClient.isSignIn()) {
                    mainActivity.switchTab(2);
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fixes the host type for the whole lifetime of the fragment; mainActivity is
        // used by the selection listener and by onActivityResult().
        mainActivity = (MainTabController) context;
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        // Only the change to hidden triggers a reload with sync; becoming visible does nothing
        // here.
        if (!visible) {
            refreshGroups(true);
        }
    }

    @Override
    public GroupListAdapter getGroupAdapter() {
        return groupAdapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The theme is applied here because onCreateView() has already bound the views.
        applyTheme();
    }

    @Override
    public void refreshList() {
        refreshGroups(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetches the shared client once for each fragment instance.
        noteServiceClient = NoteServiceClient.getInstance();
    }

    /**
     * Chooses between the signed-in and signed-out load paths. refresh is passed on to
     * GroupSyncRunnable, where false stops the spinner instead of starting a sync; on the
     * signed-out path it has no effect.
     */
    public void refreshGroups(boolean refresh) {
        // The client is assigned in onCreate(); calls that come before it are ignored.
        if (noteServiceClient == null) {
            return;
        }

        if (noteServiceClient.isSignIn()) {
            UserInfo userInfo = noteServiceClient.getOnlineUser();
            String token = userInfo.getToken();
            String userId = userInfo.getId();
            loadGroupsAndSync(token, userId, refresh);
        } else {
            loadGroups();
        }
    }

    @Override
    public void onClick(View view) {
        // Back leaves selection and records the statistics event; more opens the popup under the
        // button, shifted down by the more_y_off dimension.
        final int id = view.getId();
        switch (id) {
            case R.id.back:
                clearSelection();
                reportSettingEvent();
                break;
            case R.id.more:
                getMorePopup(view.getContext()).showAsDropDown(view,
                        0, getResources().getDimensionPixelOffset(R.dimen.more_y_off));
                break;
        }
    }
}
