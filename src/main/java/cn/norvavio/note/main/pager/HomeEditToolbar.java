/*
 * Runs the bottom edit toolbar shown while notes are selected in a home list page: delete, move to
 * group, set a reminder, and star (top) act on the current selection. bindViews wires the four
 * buttons to onClick, setHost attaches the current PagerPage and slides the bar in, and
 * updateButtons enables buttons by selection count. Each action reads the selected note ids from
 * the host's adapter and calls the note service or a dialog. On success it posts work through
 * EventCenter that clears the selection and, 200 ms later, edits the adapter in place; on failure
 * it falls back to refreshList. The host reference and lastClickTime are the state the actions
 * share.
 */
package cn.norvavio.note.main.pager;

import android.content.res.Resources;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;

import app.util.FileUtil;

import cn.norvavio.note.R;
import cn.norvavio.note.common.AnimationUtil;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableAdapter;
import cn.norvavio.note.base.remind.RemindDialog;
import cn.norvavio.note.base.stat.StatRanges;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.BubblePopup;
import cn.norvavio.note.main.TabNames;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeEditToolbar implements View.OnClickListener {
    private View editTab;
    private ImageView deleteImage;
    private ImageView remindImage;
    private ImageView groupImage;

    private View topButton;
    private ImageView topImage;

    private View deleteButton;
    private View remindButton;
    private View groupButton;

    /**
     * Pixel height of the tab layout, read in bindViews and passed to every show and hide
     * animation of editTab.
     */
    private int tabHeight;

    /**
     * Time of the last accepted click, used by onClick to drop a second click within 500 ms.
     */
    private long lastClickTime;
    HomeBottomPanel panel;
    /**
     * The page the toolbar currently acts on; it stays null until setHost, and the actions check
     * for null before using it.
     */
    PagerPage host;

    /**
     * Contract a list page fulfils so the toolbar can read its selection and adapter and push
     * changes back after a service call.
     */
    public interface PagerPage {
        BaseListRecyclerView getRecyclerView();

        SelectableAdapter getAdapter();

        void refresh();

        boolean canShowTop();

        int getTab();

        void setRemind3(int index, long time, int type);

        void clearSelection();

        void updateData(List<Note> nl);

        void removeNotes(List<String> keys);
    }

    protected HomeEditToolbar(HomeBottomPanel panel) {
        this.panel = panel;
    }

    /**
     * Posts a task that clears the selection, then a second task 200 ms later that looks up each
     * key's position and hands the keys to host.removeNotes; the host is checked again in the
     * delayed task because it runs later.
     */
    private void removeNotes(final List<String> keys) {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (null == host) {
                    return;
                }
                host.clearSelection();

                EventCenter.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null == host) {
                            return;
                        }
                        if (null == keys || keys.isEmpty()) {
                            return;
                        }
                        // A single probe Note is reused for every key, and its info id is
                        // overwritten before each lookup by indexOf2.
                        Note note = new Note();
                        NoteInfo info = new NoteInfo();
                        note.setInfo(info);
                        LoadMoreListAdapter adapter = host.getAdapter();

                        for (String key : keys) {
                            info.setId(key);
                            try {
                                adapter.validateViewType(adapter.indexOf2(note));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        host.removeNotes(keys);
                    }
                }, 200);
            }
        });
    }

    /**
     * Applies a star change already saved by the service to the list without reloading it: each
     * item's star flag is set, the host re-orders the data, and the adapter animates each item
     * from its old to its new position.
     */
    private void starNotes(final List<String> keys, final int star) {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (null == host) {
                    return;
                }
                host.clearSelection();

                EventCenter.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null == host) {
                            return;
                        }
                        if (null == keys || keys.isEmpty()) {
                            return;
                        }
                        Note note = new Note();
                        NoteInfo info = new NoteInfo();
                        note.setInfo(info);
                        LoadMoreListAdapter adapter = host.getAdapter();
                        List<Note> nl;
                        int index;
                        List<Integer> srcList = new ArrayList<>();
                        List<Integer> dstList = new ArrayList<>();
                        for (String key : keys) {
                            info.setId(key);
                            // Old positions are collected in key order so that srcList and dstList
                            // pair up index by index for moveItems.
                            index = adapter.indexOf2(note);
                            srcList.add(index);
                            ((Note) adapter.getItem(index)).getProperty().setStar(star);
                        }

                        // The adapter's items, now carrying the new star values, are copied into a
                        // fresh list and given to the host, which may re-order them; the new index
                        // of each key is then read from that list.
                        nl = new ArrayList<>();
                        adapter.copyItemsTo(nl);

                        host.updateData(nl);
                        boolean top = false;
                        for (String key : keys) {
                            info.setId(key);
                            index = nl.indexOf(note);
                            dstList.add(index);
                            // If any changed note lands at index 0, the list may need scrolling so
                            // that it stays visible.
                            if (0 == index) {
                                top = true;
                            }
                        }

                        adapter.moveItems(srcList, dstList, true);

                        // Scrolls only when the first visible item is already position 0, so a
                        // user scrolled down the list keeps their place.
                        if (((LinearLayoutManager) host.getRecyclerView()
                                .getLayoutManager()).findFirstVisibleItemPosition() == 0 && top) {
                            ((LinearLayoutManager) host.getRecyclerView()
                                    .getLayoutManager()).scrollToPositionWithOffset(0,
                                    0);
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Reloads the three fixed button icons in theme color six, then picks the top icon, which
     * depends on the selection.
     */
    private void updateIcons() {
        remindImage.setImageDrawable(ITheme.getDrawable(
                R.drawable.home_edit_remind, ITheme.FillingColor.six));
        groupImage.setImageDrawable(ITheme
                .getDrawable(R.drawable.home_edit_group, ITheme.FillingColor.six));
        deleteImage.setImageDrawable(ITheme.getDrawable(R.drawable.home_edit_delete,
                ITheme.FillingColor.six));
        updateTopIcon();
    }

    /**
     * Posts a clear of the selection and a full reload of the host's list; the service error
     * callbacks all end here.
     */
    void refreshList() {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                host.clearSelection();
                host.refresh();
            }
        });

    }

    private void confirmDelete() {
        // Returns without showing the dialog when there is no host or no selected note.
        List<String> nl = getSelectedNotes();
        if (null == nl || 0 == nl.size()) {
            return;
        }
        OkCancelDialog dlg = new OkCancelDialog(panel.getContext()) {
            @Override
            protected void applyThemeColors() {
            }
        };
        dlg.setDescriptionStyle();
        dlg.setOkText(panel.getResources().getString(R.string.note_eidt_delete));
        // The listener keeps the dialog and the ids captured now, so the delete acts on the
        // selection as it was when the dialog opened.
        dlg.setOkListener(new DeleteClickListener(this, dlg, nl));
        dlg.show();
    }

    /**
     * Handles OK in the delete dialog: closes it, asks the service to delete the captured notes,
     * then removes them from the list on success or reloads the list on error.
     */
    class DeleteClickListener implements View.OnClickListener {
        class DeleteCallback extends NoteServiceClient.ClientCallbackAdapter<Void> {
            final DeleteClickListener listener;

            DeleteCallback(DeleteClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onError(int i, String error) {
                listener.toolbar.refreshList();
            }

            @Override
            public void onSuccess() {
                // notes is the enclosing listener's list, the same ids that were sent to
                // deleteNote.
                listener.toolbar.removeNotes(notes);
            }
        }

        final HomeEditToolbar toolbar;
        final OkCancelDialog dialog;
        final List notes;

        DeleteClickListener(HomeEditToolbar toolbar, OkCancelDialog dialog, List notes) {
            this.toolbar = toolbar;
            this.dialog = dialog;
            this.notes = notes;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            NoteServiceClient.getInstance().deleteNote(notes, new DeleteCallback(this));
        }
    }

    private void showGroupDialog() {
        List<String> nl = getSelectedNotes();
        if (null == nl || 0 == nl.size()) {
            return;
        }
        // Tab 1 is the calendar and tab 2 a group; these flags tell the group dialog where the
        // notes come from.
        boolean fromCalendar = host.getTab() == 1;
        boolean fromGroup = host.getTab() == 2;
        NoteService2.showSaveToGroupDialog2(editTab.getContext(), nl, fromCalendar, fromGroup, new ResultCallback(this, nl));
    }

    /**
     * Receives the group dialog's result and posts the follow-up to EventCenter, where
     * ShowResultRunnable runs.
     */
    class ResultCallback implements Callback<String> {
        class ShowResultRunnable implements Runnable {
            final ResultCallback callback;
            final String result;

            ShowResultRunnable(ResultCallback callback, String result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                View v;
                String msg;
                // An empty result on tab 2 shows a bubble over tab view 0 and removes the notes;
                // an empty result on any other tab only reloads the list.
                if (FileUtil.isNullOrEmpty(result)) {
                    if (callback.toolbar.host.getTab() != 2) {
                        callback.toolbar.refreshList();
                        return;
                    }
                    v = callback.toolbar.panel.getTabView(0);
                    msg = callback.toolbar.panel.getResources().getString(R.string.public_had_back_to_home);
                } else {
                    // A non-empty result on tab 0 or 1 shows a bubble over tab view 2 and removes
                    // the notes; on any other tab the list is reloaded instead.
                    if (callback.toolbar.host.getTab() != 0
                            && callback.toolbar.host.getTab() != 1) {
                        callback.toolbar.refreshList();
                        return;
                    }
                    v = callback.toolbar.panel.getTabView(2);
                    msg = callback.toolbar.panel.getResources().getString(R.string.public_had_save_to_group);
                }
                BubblePopup.showPopup(v, msg);
                callback.toolbar.removeNotes(callback.notes);
            }
        }

        final HomeEditToolbar toolbar;
        final List notes;

        ResultCallback(HomeEditToolbar toolbar, List notes) {
            this.toolbar = toolbar;
            this.notes = notes;
        }

        @Override
        public void onResult(final String result) {
            EventCenter.getInstance().post(new ShowResultRunnable(this, result));
        }
    }

    private void showRemindDialog() {
        final SelectableAdapter adapter = host.getAdapter();
        // The remind dialog works on exactly one note, so any other selection count does nothing;
        // the count comes from getSelectedCount, as in getSelectedNotes and reportCount.
        if (adapter.getSelectedCount() != 1) {
            return;
        }
        List<Integer> selection = adapter.getSelectedPositions();
        // Captured once here; every later setRemind3 call uses this position, even from the nested
        // tips dialog.
        final int index = selection.get(0);
        if (index < 0 || index >= adapter.getItemCount()) {
            return;
        }
        Object obj = adapter.getItem(index);
        if (!(obj instanceof Note)) {
            return;
        }

        Note note = (Note) obj;
        final RemindDialog dlg;
        // A remind time of 0 opens the dialog in mode 0 for a new reminder; otherwise it opens in
        // mode 1 with the stored time and repeat value.
        if (note.getProperty().getRemindTime() == 0) {
            // default to the next full half-hour slot
            long time = System.currentTimeMillis();
            // Rounds to the nearest 30-minute boundary, then adds one step. Example: 4,200,000 ms
            // gives (4,200,000 + 900,000) / 1,800,000 = 2, plus 1 is 3, times 1,800,000 is
            // 5,400,000, which is 20 minutes ahead; the result always lands 15 to 45 minutes after
            // now.
            time = (time + 900000L) / 1800000L + 1;
            time *= 1800000L;
            dlg = new RemindDialog(panel.getContext(),
                    0, time, 1);
        } else {
            dlg = new RemindDialog(panel.getContext(),
                    1, note.getProperty().getRemindTime(),
                    note.getProperty().getRemindRepeat());
        }
        dlg.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 1, when isRemindSet is false, the first OK turns this dialog into a
                // prompt and returns while keeping it open; when it is true, setRemind3 is called
                // with zero time and type.
                if (dlg.getMode() == 1) {
                    if (!dlg.isRemindSet()) {
                        dlg.setDescription(panel.getResources().getString(R.string.public_remind_clear_tips));
                        dlg.setOkText(panel.getResources().getString(R.string.public_ok));
                        dlg.hideContentView();
                        return;
                    }
                    host.setRemind3(index, 0, 0);
                } else {
                    final long time = dlg.getSelectedTime();
                    final int type = dlg.isRemindEnabled() ? 1 : 0;
                    // On tab 1 the reminder is applied at once; on other tabs a confirmation
                    // dialog comes first and setRemind3 runs only from its OK.
                    if (1 == host.getTab()) {
                        host.setRemind3(index, time, type);
                    } else {
                        int tipsReourceId;
                        if (2 == host.getTab()) {
                            tipsReourceId = R.string.public_set_remind_from_group;
                        } else {
                            tipsReourceId = R.string.public_set_remind_from_default;
                        }
                        final OkCancelDialog tipsDialog = new OkCancelDialog(panel.getContext());
                        tipsDialog.setDescription(panel.getContext().getString(tipsReourceId));
                        tipsDialog.setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipsDialog.dismiss();
                                host.setRemind3(index, time, type);
                                String eventLaber = null;
                                // Records the event only for tab 2 or tab 0; other tabs return
                                // after setRemind3 and record nothing.
                                if (2 == host.getTab()) {
                                    eventLaber = "move_from_group_to_calendar";
                                } else if (0 == host.getTab()) {
                                    eventLaber = "move_from_default_to_calendar";
                                } else {
                                    return;
                                }
                                Statistics.recordEvent(eventLaber);
                            }
                        });

                        tipsDialog.show();
                    }
                }

                // Closes the remind dialog even while the confirmation dialog is still open, since
                // that dialog holds its own copy of time and type.
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Sends one star value for the whole selection: 1 if any selected note is unstarred, else 0.
     * Example: stars {1, 0} become {1, 1}, and {1, 1} become {0, 0}.
     */
    private void toggleStar() {
        final List<String> nl = getSelectedNotes();
        if (null == nl || 0 == nl.size()) {
            return;
        }
        final int star = hasUntopped() ? 1 : 0;
        NoteServiceClient.ClientCallbackAdapter<Void> cb = new NoteServiceClient.ClientCallbackAdapter<Void>() {
            @Override
            public void onError(int code, String error) {
                refreshList();
            }

            @Override
            public void onSuccess() {
                starNotes(nl, star);
            }
        };
        NoteServiceClient.getInstance().starNote(nl, star, cb);
    }

    /**
     * Returns null when there is no host or no selection; otherwise returns the ids of selected
     * Note items, skipping out-of-range positions and non-Note items, so the list can be empty.
     */
    private List<String> getSelectedNotes() {
        if (null == host) {
            return null;
        }
        SelectableAdapter adapter = host.getAdapter();
        if (adapter.getSelectedCount() == 0) {
            return null;
        }
        List<String> nl = new ArrayList<>();
        List<Integer> selection = adapter.getSelectedPositions();
        int index;
        Object obj;
        for (int i = 0; i < selection.size(); i++) {
            index = selection.get(i);
            if (index < 0 || index >= adapter.getItemCount()) {
                continue;
            }
            obj = adapter.getItem(index);
            if (!(obj instanceof Note)) {
                continue;
            }

            nl.add(((Note) obj).getKey().getId());
        }
        return nl;
    }

    /**
     * True when no item is selected or when any selected Note has star 0; false when there is no
     * host or adapter or every valid selected Note is starred.
     */
    private boolean hasUntopped() {
        if (null == host) {
            return false;
        }
        SelectableAdapter adapter = host.getAdapter();
        if (null == adapter) {
            return false;
        }
        if (adapter.getSelectedCount() == 0) {
            return true;
        }
        Note n;
        List<Integer> selection = adapter.getSelectedPositions();
        int index;
        Object obj;
        for (int i = 0; i < selection.size(); i++) {
            index = selection.get(i);
            if (index < 0 || index >= adapter.getItemCount()) {
                continue;
            }
            obj = adapter.getItem(index);
            if (!(obj instanceof Note)) {
                continue;
            }

            n = (Note) obj;
            if (n.getProperty().getStar() == 0) {
                return true;
            }
        }
        return false;
    }

    private void reportCount() {
        try {
            JSONObject json = new JSONObject();
            // The selection count is bucketed by StatRanges before it is recorded.
            json.put("count", StatRanges.rangeLabel(host.getAdapter().getSelectedCount()));
            json.put("tab", TabNames.nameOf(host.getTab()));
            Statistics.recordEventParams(json, "note_home_toolbar_count");
        } catch (Throwable th) {
        }
    }

    private void updateTopIcon() {
        boolean untop = hasUntopped();
        int topIcon = untop ? R.drawable.home_edit_top : R.drawable.home_edit_top_cancel;
        // On tab 1 the top icon is fixed and its image disabled, whatever the selection holds.
        if (null != host && 1 == host.getTab()) {
            topIcon = R.drawable.home_edit_top;
            topImage.setEnabled(false);
        }

        topImage.setImageDrawable(ITheme.getDrawable(topIcon, ITheme.FillingColor.six));
    }

    public void hideTab() {
        if (isTabShown()) {
            AnimationUtil.animateTab(editTab, tabHeight, false);
        }
    }

    /**
     * Zero disables every button; otherwise delete, group and top are enabled and remind only when
     * exactly one note is selected.
     */
    public void updateButtons(int selectedCount) {
        if (0 == selectedCount) {
            remindButton.setEnabled(false);
            remindImage.setEnabled(false);
            deleteButton.setEnabled(false);
            deleteImage.setEnabled(false);
            groupButton.setEnabled(false);
            groupImage.setEnabled(false);
            topButton.setEnabled(false);
            topImage.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
            deleteImage.setEnabled(true);
            groupButton.setEnabled(true);
            groupImage.setEnabled(true);
            topButton.setEnabled(true);
            topImage.setEnabled(true);
            // Runs after topImage is enabled so that on tab 1 it can disable the image again.
            updateTopIcon();
            remindButton.setEnabled(1 == selectedCount);
            remindImage.setEnabled(1 == selectedCount);
        }
    }

    /**
     * Must run before setHost, updateButtons or any click, since every other method uses the views
     * found here.
     */
    public void bindViews(View v) {
        Resources res = v.getResources();
        tabHeight = res.getDimensionPixelOffset(R.dimen.main_tab_layout_height);

        editTab = v.findViewById(R.id.edit_tab);

        remindButton = v.findViewById(R.id.home_edit_remind);
        remindImage = (ImageView) remindButton.findViewById(R.id.home_edit_remind_image);
        remindButton.setOnClickListener(this);

        groupButton = v.findViewById(R.id.home_edit_group);
        groupImage = (ImageView) groupButton.findViewById(R.id.home_edit_group_image);
        groupButton.setOnClickListener(this);

        deleteButton = v.findViewById(R.id.home_edit_delete);
        deleteImage = (ImageView) deleteButton.findViewById(R.id.home_edit_delete_image);
        deleteButton.setOnClickListener(this);

        topButton = v.findViewById(R.id.home_edit_top);
        topImage = (ImageView) topButton.findViewById(R.id.home_edit_top_image);
        topButton.setOnClickListener(this);

        updateIcons();
    }

    public void setHost(PagerPage host) {
        this.host = host;
        // Slides the bar in each time a host is attached, and shows the top button only if the
        // page allows it.
        AnimationUtil.animateTab(editTab, tabHeight, true);
        topButton.setVisibility(this.host.canShowTop() ? View.VISIBLE : View.GONE);
    }

    public boolean isTabShown() {
        return editTab.isShown();
    }

    public void reset() {
        updateIcons();
    }

    @Override
    public void onClick(View v) {
        // ignore repeated clicks within 500 ms
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (null == host) {
            return;
        }
        // Recorded for every accepted click, including ids handled by no case.
        reportCount();
        String event = null;
        String label = null;
        switch (v.getId()) {
            case R.id.home_edit_delete:
                confirmDelete();
                event = "note_home_toolbar_del";
                label = TabNames.nameOf(host.getTab());
                break;
            case R.id.home_edit_group:
                showGroupDialog();
                event = "note_home_toolbar_group";
                label = TabNames.nameOf(host.getTab());
                break;
            case R.id.home_edit_remind:
                showRemindDialog();
                event = "note_home_toolbar_remind";
                label = TabNames.nameOf(host.getTab());
                break;
            case R.id.home_edit_top:
                String name = "note_home_toolbar_top";
                // The event name is chosen from the selection before toggleStar; this case records
                // its own stat and returns, skipping the shared record at the end.
                if (!hasUntopped()) {
                    name = "note_home_toolbar_untop";
                }
                Statistics.recordEventWithValue(name, TabNames.nameOf(host.getTab()));
                toggleStar();
                return;
            default:
                return;
        }
        Statistics.recordEventWithValue(event, label);
    }
}
