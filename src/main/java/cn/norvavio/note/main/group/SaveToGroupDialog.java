/*
 * Shows the user's note groups in a list so one or more notes can be moved into a group, into a
 * newly created group, or out of their group. Calling show() starts an asynchronous group read.
 * The reply is sorted, the group of the first stored id is looked up to preselect it, and the list
 * is filled through the EventCenter. A click on a group, on the new-group row or on the remove row
 * ends in moveNotesToGroup, which sends every stored id to NoteServiceClient.setNoteGroup and
 * reports the target id to the registered callback. The calendar flag adds a confirmation dialog
 * before a move.
 */
package cn.norvavio.note.main.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.norvavio.note.R;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.noteservice.controller.NoteServiceClient.ClientCallbackAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SaveToGroupDialog extends OkCancelDialog {

    private BaseListRecyclerView recyclerView;
    private Callback<String> callback;
    /**
     * Assigned only in createContentView; the list loaders and click handlers read it, so the
     * content view must exist before group data arrives.
     */
    SaveToGroupAdapter adapter;
    /**
     * Ids given to setGroupIds, sent as one batch to setNoteGroup; when empty, moves are ignored
     * and no group is preselected.
     */
    private List<String> groupIds = new ArrayList<>();
    boolean fromCalendar = false;
    /**
     * Only picks which statistics event name is recorded for a move outside calendar mode.
     */
    boolean fromGroup = false;
    NoteServiceClient noteService;

    /**
     * Receives the group list from readGroups. With no ids, the list is shown with no selection.
     * Otherwise the first id's property is read, and its group id, when non-empty, becomes the
     * selected row. An empty group id and a failed property read both fall back to the plain list.
     */
    private ClientCallbackAdapter groupsCallback = new ClientCallbackAdapter<List<NoteGroup>>() {
        @Override
        public void onDeliverData(final List<NoteGroup> groups) {
            // Sorts the delivered list in place, so the adapter receives it already ordered.
            Collections.sort(groups, new GroupDateComparator());
            if (groupIds.size() == 0) {
                loadNotes(groups);
            } else {
                // Preselect the group that the first note currently belongs to
                String groupId = groupIds.get(0);
                noteService.readNotePropertyById(groupId, new ClientCallbackAdapter<NoteProperty>() {
                    @Override
                    public void onDeliverData(final NoteProperty property) {
                        String name = property.getGroupId();
                        if (TextUtils.isEmpty(name)) {
                            loadNotes(groups);
                        } else {
                            loadNotesInGroup(groups, name);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String xdesc) {
                        loadNotes(groups);
                    }
                });
            }

        }
    };

    /**
     * Sizes the window to the screen width less the margin on both sides, with a fixed height; for
     * example a 1080 px screen with a 48 px margin gives a 984 px wide dialog.
     */
    public SaveToGroupDialog(Context context) {
        super(context);
        noteService = NoteServiceClient.getInstance();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int dialogWidthMargin = context.getResources().getDimensionPixelOffset(R.dimen.save_to_group_dialog_margin);
        int dialogHeight = context.getResources().getDimensionPixelOffset(R.dimen.save_to_group_dialog_height);
        params.width = DisplayUtil.getScreenWidth(context) - dialogWidthMargin * 2;
        params.height = dialogHeight;
        window.setAttributes(params);
        setWindowHeight(dialogHeight);
    }

    /**
     * Posts the adapter update through EventCenter rather than touching the adapter directly from
     * the service callback.
     */
    private void loadNotesInGroup(final List<NoteGroup> notes, final String groupId) {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                adapter.setSelectedId(groupId);
                // The remove row (footer) is shown only when a preselection exists. It is set
                // before replaceAll so the new items are laid out with it.
                adapter.setFooterCount(1);
                adapter.replaceAll(notes);
            }
        });
    }

    /**
     * Like loadNotesInGroup but sets no selection and no footer, so the adapter's selection and
     * footer count stay as they were.
     */
    private void loadNotes(final List<NoteGroup> notes) {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                adapter.replaceAll(notes);
            }
        });
    }

    /**
     * Returns without any service call when no ids were set. A null groupId is passed through
     * unchanged, which the remove path relies on. The callback fires only from onSuccess and
     * receives that same target id, so it may be null.
     */
    final void moveNotesToGroup(final String groupId){
        if (groupIds.size() == 0){
            return;
        }

        ClientCallbackAdapter groupCallback = new ClientCallbackAdapter() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onResult(groupId);
                }
            }
        };

        noteService.setNoteGroup(groupIds, groupId, groupCallback);
    }

    private void loadGroups() {
        noteService.readGroups(groupsCallback);
    }

    /**
     * Receives the target group id after a successful move; if it is left unset, moves still
     * happen but report nothing.
     */
    public SaveToGroupDialog setGroupCallback(Callback<String> callback) {
        this.callback = callback;
        return this;
    }


    /**
     * A null list is ignored and the previous ids stay. A non-null list is stored by reference,
     * not copied, so later changes the caller makes show up here.
     */
    public SaveToGroupDialog setGroupIds(List<String> ids) {
        if (ids != null) {
            this.groupIds = ids;
        }
        return this;
    }

    /**
     * Records whether the dialog was opened from the calendar. That flag adds a confirmation step
     * before moving.
     */
    public SaveToGroupDialog setFromCalendar(boolean isCalendar) {
        fromCalendar = isCalendar;
        return this;
    }

    public SaveToGroupDialog setFromGroup(boolean fromGroup) {
        this.fromGroup = fromGroup;
        return this;
    }

    /**
     * Builds the list and wires its three kinds of click; the adapter field is set only after the
     * listener is attached.
     */
    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.save_to_group_dialog, null);
        recyclerView = view.findViewById(R.id.save_to_group_recycler);
        SaveToGroupAdapter listAdapter = new SaveToGroupAdapter();
        listAdapter.setListener(new SaveToGroupAdapter.OnItemClickListener() {

            @Override
            public void onNewClick(final View view) {
                // Closes this dialog before opening the name prompt; the move happens later, from
                // the create callback.
                dismiss();
                NoteDialogs.showNewGroupDialog(view.getContext(), new Callback<String>() {
                    @Override
                    public void onResult(String groupName) {
                        final NoteGroup group = new NoteGroup();
                        // The new group gets a fresh id from FileUtils.generateUniqueName rather
                        // than one assigned by the service.
                        group.setId(FileUtils.generateUniqueName());
                        group.setName(groupName);
                        noteService.createOrUpdateGroup(group, new ClientCallbackAdapter() {
                            @Override
                            public void onSuccess() {
                                // The move is posted only after the service reports the group
                                // created, so no move is attempted for a group whose save did not
                                // succeed.
                                EventCenter.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleItemMove(view, group);
                                    }
                                });
                            }

                        });
                    }
                });
            }

            @Override
            public void onItemClick(View view, final int position) {
                // In calendar mode this dialog closes at once and the move waits for the user to
                // confirm; the item is looked up by position only when OK is pressed.
                if (fromCalendar) {
                    dismiss();
                    final OkCancelDialog dialog = new OkCancelDialog(view.getContext());
                    dialog.setDescription(view.getContext().getString(R.string.move_from_calendar_to_group));
                    dialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            NoteGroup group = adapter.getItem(position);
                            moveNotesToGroup(group.getId());
                            Statistics.recordEvent("move_from_calendar_to_group");
                        }
                    });
                    dialog.show();
                } else {
                    NoteGroup group = adapter.getItem(position);
                    moveNotesToGroup (group.getId());
                    dismiss();
                    // The event name depends on whether the dialog was opened from a group or from
                    // the default list.
                    String stat = fromGroup ? "move_from_group_to_group" : "move_from_default_to_group";
                    Statistics.recordEvent(stat);
                }
            }

            @Override
            public void onRemoveClick(final View view) {
                // Removing always asks for confirmation, whatever the calendar flag says.
                dismiss();
                final OkCancelDialog removeDialog = new OkCancelDialog(view.getContext());
                removeDialog.setDescription(view.getContext().getString(R.string.remove_from_group_to_home));
                removeDialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialog.dismiss();
                        // A null target group moves the notes out of their current group.
                        moveNotesToGroup(null);
                        Statistics.recordEvent("remove_from_group");
                    }
                });
                removeDialog.show();

            }

            // Moves notes into a just-created group, asking for confirmation first in calendar
            // mode, and records events under the newgroup names.
            private void handleItemMove(View view, final NoteGroup group) {
                if (fromCalendar) {
                    dismiss();
                    final OkCancelDialog dialog = new OkCancelDialog(view.getContext());
                    dialog.setDescription(view.getContext().getString(R.string.move_from_calendar_to_group));
                    dialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            moveNotesToGroup(group.getId());
                            Statistics.recordEvent("move_from_calendar_to_newgroup");
                        }
                    });
                    dialog.show();
                } else {
                    moveNotesToGroup(group.getId());
                    String stat = fromGroup ? "move_from_group_to_newgroup" : "move_from_default_to_newgroup";
                    Statistics.recordEvent(stat);
                }
            }
        });
        adapter = listAdapter;
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Starts the asynchronous group read before showing, so if the reply is slow the list fills in
     * after the dialog appears.
     */
    @Override
    public void show() {
        loadGroups();
        super.show();
    }

}
