/*
 * Hosts the group list and a single reused group-notes fragment in one container, acting as their
 * GroupNavigator. onCreate builds both children and links them back to this fragment.
 * onActivityCreated installs the list, then may open a group named in the arguments. showGroup
 * adds the notes fragment over the hidden list, and hideGroup removes it and shows the list again.
 * Visibility, refresh, back and theme calls reach the list always, and reach the group view only
 * while it is visible.
 */
package cn.norvavio.note.main.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.norvavio.note.R;
import cn.norvavio.note.common.BaseFragment;

public class GroupTabFragment extends BaseFragment implements GroupNavigator {
    private GroupFragment homeTab;
    private GroupNoteFragment groupTab;
    /**
     * Registered on the host activity in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "cn.norvavio.note.noteservice.broadcast.LOGOUT":
                    // Only acts while the group fragment is shown, since hideGroup removes it.
                    if (groupTab.isVisible()) {
                        hideGroup();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Both children are created once and kept for this fragment's life; the group view gets
        // fresh arguments on each showGroup.
        homeTab = new GroupFragment();
        homeTab.setSelectListener(this);
        groupTab = new GroupNoteFragment();
        groupTab.setNavigator(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.norvavio.note.noteservice.broadcast.LOGOUT");
        getActivity().registerReceiver(logoutReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_tab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // The list is committed before restoreGroupArgs, so a restored group is added on top of it
        // in the same container.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.group_tab_container, homeTab);
        ft.commit();

        restoreGroupArgs();
    }

    /**
     * The open group's notes are reloaded only while it is visible.
     */
    public void refreshGroups() {
        homeTab.refreshGroups(true);
        if (groupTab.isVisible()) {
            groupTab.refresh();
        }
    }

    /**
     * Passes visibility to both children; when hidden, refreshGroups also reloads them.
     */
    @Override
    public void onVisibleChanged(boolean visible) {
        homeTab.onVisibleChanged(visible);
        if (groupTab.isVisible()) {
            groupTab.onVisibleChanged(visible);
        }
        if (!visible) {
            refreshGroups();
        }
    }

    /**
     * Back goes to whichever child is visible; false with neither lets the caller handle it.
     */
    public boolean handleBackPressed() {
        if (homeTab.isVisible()) {
            return homeTab.handleBackPressed();
        } else if (groupTab.isVisible()) {
            return groupTab.onBackPressed();
        }
        return false;
    }

    public void resetTabs() {
        homeTab.onThemeChanged();
        if (groupTab.isVisible()) {
            groupTab.onThemeChanged();
        }
    }

    /**
     * A group opens only when both id and name are present. The arguments are cleared afterwards,
     * so running this again does not reopen the same group.
     */
    private void restoreGroupArgs() {
        if (getArguments() == null)
            return;

        String groupId = getArguments().getString("GROUP_ID");
        String groupName = getArguments().getString("GROUP_NAME");
        if (groupId != null && groupName != null) {
            showGroup(groupId, groupName);
        }
        getArguments().clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(logoutReceiver);
    }

    /**
     * Skipped while transactions are globally disabled or while groupTab.isAdded() is true. Errors are
     * logged rather than thrown.
     */
    @Override
    public void showGroup(String groupId, String groupName) {
        try {
            if (BaseFragment.transactionsDisabled) {
                return;
            }

            if (groupTab.isAdded()) {
                return;
            }

            // The arguments are replaced before add, so GroupNoteFragment.onCreate reads this
            // group's id and name.
            Bundle bundle = new Bundle();
            bundle.putString("GROUP_ID", groupId);
            bundle.putString("GROUP_NAME", groupName);
            groupTab.setArguments(bundle);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_horizontal_right_in,
                    R.anim.fragment_horizontal_left_out);
            // add plus hide keeps the list alive in the container, so hideGroup can show it again
            // without recreating it.
            ft.add(R.id.group_tab_container, groupTab);
            ft.hide(homeTab);
            ft.show(groupTab);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the group view and shows the group list again, reversing the animation used by
     * showGroup.
     */
    @Override
    public void hideGroup() {
        try {
            if (BaseFragment.transactionsDisabled) {
                return;
            }

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_horizontal_left_in,
                    R.anim.fragment_horizontal_right_out);
            // Removing, rather than hiding, makes groupTab.isAdded() false again, which lets the
            // next showGroup proceed.
            ft.remove(groupTab);
            ft.show(homeTab);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
