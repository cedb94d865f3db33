/*
 * Tracks which bottom tool panel is open in the owning editor view and keeps the toolbar icons,
 * the panel, the soft keyboard and the title bar in step with that choice. Every selection goes
 * through applySelection. A value of -1 closes the panel and brings the keyboard back. A real tool
 * replaces the keyboard with its panel, but only while the keyboard is showing; otherwise the
 * keyboard is shown first and the choice is retried about 200 ms later through TabSwitchTask. The
 * toolbar and panel setters must run before any selection has effect.
 */
package cn.norvavio.note.edit;

import android.app.Activity;

import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.edit.ui.audio.AudioRecordController;
import cn.norvavio.note.edit.ui.tool.BottomPanelController;
import cn.norvavio.note.edit.ui.tool.BottomToolBar;
import cn.norvavio.note.edit.ui.tool.TitleBar;

public class EditViews {
    NoteEditView owner;

    AudioRecordController menuPanel;
    BottomToolBar toolBar;
    BottomPanelController toolPanel;
    TitleBar titleView;

    int offsetX;
    int offsetY;
    /**
     * -1 means no tool panel is open; getSelectedTool and hasSelection read this value.
     */
    int selectedTool = -1;

    public EditViews(NoteEditView owner) {
        this.owner = owner;
    }

    /**
     * tryShowIme is true for user calls and false for the delayed retry. Passing false on the
     * retry means a keyboard that still is not showing ends the attempt instead of scheduling
     * again.
     */
    private void applySelection(int target, boolean tryShowIme) {
        if (toolBar == null) {
            return;
        }
        if (toolPanel == null) {
            return;
        }
        if (target == -1) {
            selectedTool = -1;
            toolBar.updateFormatIcons(-1);
            toolPanel.hide();
            owner.showSoftKeyboard(true, null);
            return;
        }
        // If storage access is not granted, the keyboard is hidden and the selected tool stays
        // unchanged.
        if (!checkPermission(target)) {
            owner.hideSoftKeyboard();
            return;
        }
        // The panel takes the keyboard's place at the stored offsets. The icons are updated only
        // after the panel is shown.
        if (owner.isKeyboardShowing()) {
            this.selectedTool = target;
            owner.hideSoftKeyboard();
            toolPanel.showPanel(target, offsetX, offsetY);
            toolBar.updateFormatIcons(target);
        } else if (tryShowIme) {
            scheduleSelect(target);
        }
    }

    // tool 1 needs storage access
    private boolean checkPermission(int i) {
        if (i == 1) {
            // The cast needs the owner's context to be an Activity, or a ClassCastException is
            // thrown.
            return PermissionHelper.checkOrRequestPermission((Activity) owner.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE", true);
        }
        return true;
    }

    private void scheduleSelect(int target) {
        // Chain: post to the UI thread, show the keyboard with the task as its completion, have
        // the task queue DelayedTabSwitch on EventCenter after 200 ms, then call
        // applySelection(target, false).
        Runnable task = new TabSwitchTask(this, target);
        owner.post(new Runnable() {
            @Override
            public void run() {
                owner.showSoftKeyboard(true, task);
            }
        });
    }

    public int getSelectedTool() {
        return selectedTool;
    }

    public void selectTool(int i) {
        applySelection(i, true);
    }

    /**
     * The offsets are stored for panels shown later and pushed at once to a panel that already
     * exists.
     */
    public void setOffsets(int x, int y) {
        offsetX = x;
        offsetY = y;
        if (toolPanel != null) {
            toolPanel.setPanelLayout(offsetX, offsetY);
        }
    }

    public void setToolBar(BottomToolBar toolbar) {
        this.toolBar = toolbar;
    }

    public void setToolPanel(BottomPanelController panel) {
        this.toolPanel = panel;
    }

    /**
     * A newly attached title bar is cleared first and then refreshed for both remind and group
     * state.
     */
    public void setTitleView(TitleBar titleview) {
        this.titleView = titleview;
        if (titleview != null) {
            titleview.clearState();
            titleView.refreshRemindState();
            titleView.refreshGroupState();
        }
    }

    /**
     * Created once, on first request, with the toolBar set at that moment; a later setToolBar does
     * not reach an existing controller.
     */
    public AudioRecordController getMenuPanel() {
        if (menuPanel == null) {
            menuPanel = new AudioRecordController(owner, toolBar);
        }
        return menuPanel;
    }

    public void clearSelection() {
        selectedTool = -1;
        toolPanel.hide();
        toolBar.updateFormatIcons(-1);
        owner.requestLayout();
    }

    public boolean hasSelection() {
        return selectedTool != -1;
    }

    public void collapseTitleView() {
        if (titleView != null) {
            titleView.refreshGroupState();
        }
    }

    public void hideToolPanel() {
        toolPanel.hide();
    }

    public void showTitleView() {
        if (titleView != null) {
            titleView.refreshRemindState();
        }
    }

    public void hideTitleView() {
        if (titleView != null) {
            titleView.clearState();
        }
    }

    /**
     * Returns null if getMenuPanel was never called, so callers can act without creating the
     * controller.
     */
    public AudioRecordController peekMenuPanel() {
        return menuPanel;
    }

    public void resetToolPanel() {
        if (toolPanel != null) {
            toolPanel.refreshFormatPanel();
        }
    }

    public void resetBottomBar() {
        if (toolBar != null) {
            toolBar.refreshEnabledState();
        }
    }

    /**
     * Holds the owner and target tool for the deferred selection; its nested runnable makes the
     * final applySelection call.
     */
    class TabSwitchTask implements Runnable {
        final EditViews views;
        final int tab;

        TabSwitchTask(EditViews views, int tab) {
            this.views = views;
            this.tab = tab;
        }

        @Override
        public void run() {
            EventCenter.getInstance().postDelayed(new DelayedTabSwitch(this), 200L);
        }

        class DelayedTabSwitch implements Runnable {
            final TabSwitchTask task;

            DelayedTabSwitch(TabSwitchTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.views.applySelection(task.tab, false);
            }
        }
    }
}
