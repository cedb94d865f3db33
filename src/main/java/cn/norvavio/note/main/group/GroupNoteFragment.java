/*
 * Shows the notes of one group inside the note list screen, reusing the base list for display,
 * selection and sync. The host must set GROUP_ID and GROUP_NAME arguments before onCreate, and
 * every groupId check depends on them. refresh either loads notes for the signed-in user or, when
 * signed out, reloads the group through updateTheme. For the default group, loadNotes reads every
 * group and then, through GroupUsersCallback and GroupNotesCallback, the user's notes that belong
 * to none of them. For any other group it reads that group's notes directly; both paths end in
 * deliverNotes. Leaving the group always goes through the navigator: on back outside selection
 * mode, on exiting select mode, or on a deletion broadcast for this group.
 */
package cn.norvavio.note.main.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.util.FileUtil;
import cn.norvavio.note.R;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.util.BubblePopup;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.main.notelist.NoteListFragment;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.List;

/**
 * 分组笔记列表
 *
 */
public class GroupNoteFragment extends NoteListFragment {
    /**
     * Both values are read from the arguments in onCreate, so groupId is only usable after that
     * call.
     */
    private String groupId;
    private String groupName;
    /**
     * Registered on the host activity in onCreate and unregistered in onDestroy; a deletion of any
     * other group is ignored because the extra must equal this groupId.
     */
    private BroadcastReceiver groupDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "cn.norvavio.note.noteservice.broadcast.GROUP_DELETED":
                    if (TextUtils.equals(intent.getStringExtra("cn.norvavio.note.noteservice.GROUP_ID"), groupId)) {
                        if (navigator != null) {
                            navigator.hideGroup();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Set through setNavigator and null-checked at every use, so without one, back and deletion
     * never leave the group view.
     */
    private GroupNavigator navigator;

    /**
     * In selection mode back only ends the selection. Otherwise the group is closed and true is
     * returned, so the press is consumed even when no navigator is set.
     */
    @Override
    public boolean onBackPressed() {
        if (adapter.isSelectionMode()) {
            return super.onBackPressed();
        } else {
            if (navigator != null) {
                navigator.hideGroup();
            }
            return true;
        }
    }

    @Override
    protected String getTitleText() {
        return groupName;
    }

    @Override
    protected String getSearchSource() {
        return "search_in_grouplist";
    }

    @Override
    protected boolean isSelectMode() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.group_note_list_fragment;
    }

    @Override
    protected boolean allowTitleBarScroll() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle args = getArguments();
        groupId = args.getString("GROUP_ID");
        groupName = args.getString("GROUP_NAME");

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.norvavio.note.noteservice.broadcast.GROUP_DELETED");
        getActivity().registerReceiver(groupDeletedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(groupDeletedReceiver);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        updateTitle();
    }

    @Override
    public int getTab() {
        return 2;
    }

    @Override
    protected CommonTitleBar findTitleBar(View v) {
        return (CommonTitleBar) v.findViewById(R.id.common_title_bar);
    }

    @Override
    public boolean canShowTop() {
        return true;
    }

    /**
     * The default group never shows the empty view, whatever visibility is requested.
     */
    @Override
    protected void setEmptyVisible(int visible) {
        if (groupId.equals("DEFAULT_GROUP_ID")) {
            emptyView.setVisibility(View.GONE);
        } else {
            super.setEmptyVisible(visible);
        }
    }

    /**
     * Ignored for the default group; its new-note button stays hidden through updateTitle instead.
     */
    @Override
    protected void setNewNoteVisible(boolean visible) {
        if (groupId.equals("DEFAULT_GROUP_ID")) {

        } else {
            super.setNewNoteVisible(visible);
        }
    }

    /**
     * Mirrors onBackPressed: the first exit ends the selection, a later one closes the group.
     */
    @Override
    protected void exitSelectMode() {
        if (adapter.isSelectionMode()) {
            super.exitSelectMode();
        } else {
            if (navigator != null) {
                navigator.hideGroup();
            }
        }
    }

    /**
     * Returns at once before the service client exists. When signed in, the user's token is passed
     * as loadNotes' userName argument. When signed out, the sorter is cleared and updateTheme
     * reloads without syncing.
     */
    @Override
    public void refresh() {
        if (serviceClient == null) {
            return;
        }

        if (serviceClient.isSignIn()) {
            UserInfo user = serviceClient.getOnlineUser();
            sorter.setUser(user);
            loadNotes(user.getId(), user.getToken());
        } else {
            sorter.setUser(null);
            updateTheme();
        }
    }

    public GroupNoteFragment setNavigator(GroupNavigator navigator) {
        this.navigator = navigator;
        return this;
    }

    /**
     * Once hidden, the new-note button visibility is applied again for this group.
     */
    @Override
    public void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);

        if (!visible) {
            updateTitle();
        }
    }

    /**
     * Returning true marks the note as leaving this list, with a bubble on the tab it went to. A
     * note with no remind time that still has a group stays here (false). With no remind time and
     * no group it points at tab 0; with a remind time at tab 1. The range check skips the
     * view-type update for positions such as -1 or past the last content item.
     */
    @Override
    protected boolean moveNoteIfNeeded(Note note, int position) {
        if (note.getProperty().getRemindTime() == 0) {
            if (!FileUtil.isNullOrEmpty(note.getProperty().getGroupId())) {
                return false;
            }

            if (position >= 0 && position < adapter.getContentItemCount()) {
                adapter.validateViewType(position);
            }
            BubblePopup.showPopup(host.getBottomPanel().getTabView(0), getResources().getString(R.string.public_had_back_to_home));
        } else {
            if (position >= 0 && position < adapter.getContentItemCount()) {
                adapter.validateViewType(position);
            }
            BubblePopup.showPopup(host.getBottomPanel().getTabView(1), getResources().getString(R.string.public_had_move_to_remind));
        }
        return true;
    }

    @Override
    protected void openNewNote() {
        // Opens the editor for a result with request code 101, passing this groupId so the new
        // note is filed in this group.
        EditNoteActivity.startNewNoteWithOptions(this,
                101,
                0L,
                groupId);
    }

    /**
     * Hides the new-note button for the default group and shows it for any other.
     */
    private void updateTitle() {
        newNoteButton.setVisibility(groupId.equals("DEFAULT_GROUP_ID") ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void loadNotes(final String userId,
                           final String userName) {
        // Both branches finish in deliverNotes with the same userId and userName.
        if (groupId.equals("DEFAULT_GROUP_ID")) {
            serviceClient.readGroups(new GroupUsersCallback(this, userId, userName));
        } else {
            serviceClient.readGroupNotes(groupId,
                    new NoteServiceClient.ClientCallbackAdapter<List<Note>>() {
                        @Override
                        public void onDeliverData(final List<Note> notes) {
                            deliverNotes(userId, userName, notes);
                        }
                    });
        }
    }

    /**
     * Package-private so GroupNotesCallback can reach it. Attachment sync and sorting run on the
     * calling thread. Replacing the adapter list and syncNotes are posted together through
     * EventCenter, so the sync starts only after the adapter holds the sorted notes.
     */
    void deliverNotes(final String userId,
                      final String userName,
                      final List<Note> notes) {
        syncAttachments(userName, notes);
        sorter.sortNotes(notes);
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                adapter.replaceAll(notes);
                syncNotes(userId, userName);
            }
        });
    }

    /**
     * Signed-out reload: the default group is skipped, nothing is synced, and a running
     * pull-to-refresh spinner is stopped once the list is replaced.
     */
    private void updateTheme() {
        if (groupId.equals("DEFAULT_GROUP_ID")) {
            return;
        }

        serviceClient.readGroupNotes(groupId,
                new NoteServiceClient.ClientCallbackAdapter<List<Note>>() {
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
                            }
                        });
                    }
                });
    }
}
