/*
 * Drives the bottom bar used to edit note groups; its rename and delete buttons act on the group
 * selected in the listener's GroupListAdapter. init must run before anything else because it finds
 * the views and the service client, and showPanel stores the listener that clicks and the helper
 * callbacks rely on. Deleting is a chain: GroupCountCallback counts the group's notes,
 * DeleteGroupCallback deletes the group only when it is empty, then HidePanelTask and
 * ReloadAdapterTask update the list. Renaming asks for a new name, saves it and refreshes the
 * list. UI work started by service callbacks is posted through EventCenter.
 */
package cn.norvavio.note.main.pager;

import android.view.View;
import android.widget.ImageView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.common.AnimationUtil;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.model.NoteGroup;
import cn.norvavio.note.main.group.GroupFragment;
import cn.norvavio.note.main.group.GroupListAdapter;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import org.json.JSONObject;

public class EditGroupController implements View.OnClickListener {

    /**
     * Package-visible so that GroupCountCallback can issue the delete.
     */
    NoteServiceClient serviceClient;
    private View deleteContainer; // 删除笔记组的按钮容器
    private ImageView deleteIcon; // 删除笔记组的按钮图标
    private View renameContainer;   // 重命名笔记组的按钮容器
    private ImageView renameIcon; // 重命名笔记组的按钮图标
    private View editGroupTab; // 编辑笔记组的按钮栏
    private HomeBottomPanel panel;
    /**
     * Null until showPanel is called, and clicks are ignored while it is null. HidePanelTask and
     * ReloadAdapterTask read it directly.
     */
    EditGroupListener editListener;
    private int tabHeight;
    /**
     * Time of the last accepted click, in milliseconds, used for the debounce in onClick.
     */
    private long lastClickTime;

    public interface EditGroupListener {
        void                clearSelection();
        GroupListAdapter    getGroupAdapter();
        void                refreshList();
    }


    protected EditGroupController(HomeBottomPanel panel) {
        this.panel = panel;
    }

    /**
     * The follow-up is posted as a HidePanelTask rather than run inside the service callback.
     */
    void onGroupDeleted(NoteGroup group) {
        EventCenter.getInstance().post(new HidePanelTask(this, group));
    }

    private void updateIcons() {
        renameIcon.setImageDrawable(
                ITheme.getDrawable(R.drawable.group_rename, ITheme.FillingColor.six));
        deleteIcon.setImageDrawable(
                ITheme.getDrawable(R.drawable.home_edit_delete, ITheme.FillingColor.six));
    }

    /**
     * Runs later through EventCenter rather than inside the service callback. It relies on
     * editListener having been set by showPanel.
     */
    final void refreshAfterChange() {
        EventCenter.getInstance().post(new Runnable() {
            @Override
            public void run() {
                editListener.clearSelection();
                editListener.refreshList();
            }
        });
    }

    /**
     * Any failure while building or recording the event is swallowed, so statistics never
     * interrupt the delete flow.
     */
    final void reportDeleteAction() {
        try {
            JSONObject json = new JSONObject();
            json.put("from", GroupFragment.openSource);
            json.put("action", "del");
            Statistics.recordEventParams(json, "note_group_setting");
        } catch (Throwable ignore) {
        }
    }

    private void reportRenameAction() {
        try {
            JSONObject json = new JSONObject();
            json.put("from", GroupFragment.openSource);
            json.put("action", "rename");
            Statistics.recordEventParams(json, "note_group_setting");
        } catch (Throwable ignore) {
        }
    }


    /**
     * Animates only when the bar is currently shown, so a hidden bar does not replay the slide.
     */
    public void hidePanel() {
        if (isPanelShown()) {
            AnimationUtil.slideVertically(editGroupTab, tabHeight, false);
        }
    }

    public void init(View view) {
        // The tab height is the distance the bar slides.
        tabHeight = view.getResources().getDimensionPixelOffset(R.dimen.main_tab_layout_height);
        editGroupTab = view.findViewById(R.id.edit_group_tab);

        renameContainer = view.findViewById(R.id.home_edit_group_rename);
        renameIcon = (ImageView) renameContainer.findViewById(R.id.home_edit_group_rename_image);
        renameContainer.setOnClickListener(this);

        deleteContainer = view.findViewById(R.id.home_edit_group_del);
        deleteIcon = (ImageView) deleteContainer.findViewById(R.id.home_edit_group_del_image);
        deleteContainer.setOnClickListener(this);

        serviceClient = NoteServiceClient.getInstance();

        updateIcons();
    }

    public void showPanel(EditGroupListener listener) {
        editListener = listener;
        AnimationUtil.slideVertically(editGroupTab, tabHeight, true);
    }

    /**
     * View.isShown is true only when the bar and all of its ancestors are visible.
     */
    public boolean isPanelShown() {
        return editGroupTab.isShown();
    }

    public void refreshTheme() {
        updateIcons();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the last accepted click are dropped without updating the time.
        // For example, taps at 1000 and 1300 ms: the second is dropped, and a tap at 1600 ms is
        // accepted because it is measured from 1000.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
            // too fast
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (editListener == null) {
            return;
        }

        final GroupListAdapter adapter = editListener.getGroupAdapter();

        switch (v.getId()) {
            case R.id.home_edit_group_del:
                int deleteIndex = adapter.getSelectedPosition();
                // A negative position means no group is selected, and then nothing happens.
                if (deleteIndex < 0) { return; }
                final NoteGroup group = adapter.getItem(deleteIndex);
                final String groupId = group.getId();

                    // Deletion begins by counting the group's notes; GroupCountCallback decides
                    // whether to go on.
                    serviceClient.readNoteCountByGroupId(groupId, new GroupCountCallback(this, groupId, group));
                break;
            case R.id.home_edit_group_rename:
                int renameIndex = adapter.getSelectedPosition();
                if (renameIndex < 0) { return; }
                final NoteGroup group1 = adapter.getItem(renameIndex);
                String name = group1.getName();
                NoteDialogs.showRenameDialog(panel.getContext(), name, new Callback<String>() {
                    @Override
                    public void onResult(String result) {
                        // The new name is set on the selected group object, which is then saved
                        // through the service.
                        group1.setName(result);
                        serviceClient.createOrUpdateGroup(group1, new NoteServiceClient.ClientCallbackAdapter() {
                            @Override
                            public void onSuccess() {
                                // Refreshing and reporting happen only when the save succeeds.
                                refreshAfterChange();
                                reportRenameAction();
                            }
                        });
                    }
                });
                break;
        }
    }

}
