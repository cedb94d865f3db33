/*
 * Hosts the note editor card and keeps the note saved: construction is followed by initEditor,
 * which wires the editor view, title bar, bottom tool bar and panel controller, opens the note and
 * registers a change listener that autosaves through saveNote. Layout passes drive the rest:
 * onMeasure records the natural height and substitutes the card's available height, and onLayout
 * uses both to position panels and to detect the soft keyboard, toggling the top margin and bottom
 * tool bar. finishEditing and closeEditor set the shared closing flag, which silences autosave,
 * then either save and release or only release.
 */
package cn.norvavio.note.edit;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.norvavio.note.R;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.core.KNoteRestoreManager;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteSummary;
import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.edit.ui.tool.BottomPanelController;
import cn.norvavio.note.edit.ui.tool.BottomToolBar;
import cn.norvavio.note.edit.ui.tool.TitleBar;
import cn.norvavio.note.edit.util.FileUtils;

import java.io.File;

public class KEditorLayout extends FrameLayout {


    private KCardModeInputView editorView;
    /**
     * Set by finishEditing and closeEditor and never cleared here; while true, both the change
     * listener and saveIfNeeded skip saving.
     */
    private boolean closing; // 正在执行关闭编辑
    private TitleBar titleBarController = new TitleBar();
    private View rootView;
    /**
     * Height from super.onMeasure before it is replaced by the card's available height, so in
     * onLayout getMeasuredHeight() minus this value is the extra height the card was given.
     */
    private int measuredHeight;
    /**
     * Last keyboard state acted on; onLayout compares the fresh detection with it so
     * onKeyboardShown and onKeyboardHidden fire only on a change.
     */
    private boolean keyboardShowing;
    /**
     * Recomputed in onLayout only while no selection is active, so the last value survives into a
     * layout where a selection appears.
     */
    private int bottomPanelOffset;
    private BottomToolBar bottomToolBar;
    private KCardView cardView;
    private BottomPanelController toolController = new BottomPanelController();

    /**
     * Autosaves on every note change unless the editor is closing or the note is locked; any
     * exception from the save is swallowed so it never reaches the note's notifier.
     */
    private NoteCore.ChangeCallback noteChangeListener = new NoteCore.ChangeCallback() {

        @Override
        public void onChanged() {
            try {
                if (closing) {
                    return;
                }

                if (editorView.getNote().isClosed()) {
                    return;
                }

                saveNote(false, null);
            } catch (Exception ignored) {

            }
        }
    };

    public KEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Synchronized so the autosave listener, saveIfNeeded and prepareAndSave cannot interleave
     * thumbnail updates. The thumbnail name defaults to the stored key; a changed picture path
     * regenerates it, and a non-empty path with no name yet gets a second attempt. The key is
     * written back before updateNote2, and action runs only from that call's callback.
     */
    private synchronized void saveNote(boolean apply, Runnable action) {
        NoteCore note = editorView.getNote();
        String lastPicPath = note.getSummary().picturePath;
        NoteSummary summary = note.summarize();

        String picName = editorView.info.getKey(); // 设置缩略图

        // Compared against the summary taken before summarize(), so this detects that the first
        // picture of the note moved to a different file.
        if (!lastPicPath.equals(summary.picturePath)) {
            picName = FileUtils.createSmallIcon(summary.picturePath, getContext());
            if (picName != null) {
                NoteService2.updateAttachment2(picName, FileUtils.thumbnailRoot + "/" + picName, true);
            }
        }

        // Also covers a note whose key was null or whose regeneration above returned null, as long
        // as a picture path exists.
        if (!TextUtils.isEmpty(summary.picturePath) && picName == null) {
            picName = FileUtils.createSmallIcon(summary.picturePath, getContext());
            if (picName != null) {
                NoteService2.updateAttachment2(picName, FileUtils.thumbnailRoot + "/" + picName, true);
            }
        }

        editorView.info.setKey(picName);
        NoteService2.updateNote2(
                editorView.getNoteId(),
                summary.title,
                summary.body,
                editorView.getFolderPath(),
                picName,
                apply,
                new Callback() {
                    @Override
                    public void onResult(Object o) {
                        if (action != null) {
                            action.run();
                        }
                    }
                });
    }

    /**
     * show moves the top margin into the bottom margin, e.g. top 48 and bottom 0 become top 0 and
     * bottom 48, so the card keeps its height while rising; hide restores the dimension as top
     * margin and subtracts it back from the bottom. Each branch returns early when already in that
     * state, which keeps repeated calls from stacking margins.
     */
    private void adjustTopMargin(boolean show, boolean isAnim) {
        if (!(cardView.getLayoutParams() instanceof FrameLayout.LayoutParams)){
            return;
        }
        FrameLayout.LayoutParams marginLayoutParams = (LayoutParams) cardView.getLayoutParams();
        if (show) {
            int top = marginLayoutParams.topMargin;
            if (top == 0) {
                return;
            }
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,0,marginLayoutParams.rightMargin, top + marginLayoutParams.bottomMargin);
            if (isAnim) {
                // The card is shifted back down by the margin so it starts where it was drawn and
                // animates up to its new position over 150 ms while the title bar slides out the
                // same distance.
                cardView.setTranslationY(getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top));
                cardView.animate().setDuration(150);
                cardView.animate().translationY(0);
                titleBarController.getRootView().animate().setDuration(150);
                titleBarController.getRootView().animate().translationY(-getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top));
            } else {
                titleBarController.getRootView().setTranslationY(-getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top));
            }
        } else {
            int margins = getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top);
            if (margins == marginLayoutParams.topMargin) {
                return;
            }
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin,margins, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin - margins);
            if (isAnim) {
                cardView.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.note_edit_margin_top));
                cardView.animate().setDuration(150);
                cardView.animate().translationY(0);
                titleBarController.getRootView().animate().setDuration(150);
                titleBarController.getRootView().animate().translationY(0);
            } else {
                titleBarController.getRootView().setTranslationY(0);
            }
        }
    }

    /**
     * 是否显示软键盘
     */
    private boolean isSoftKeyboardShowing(int offsetY, Context activityRoot, boolean inMultiWindowMode) {
        // An active tool selection counts as keyboard shown regardless of geometry.
        if (editorView != null && editorView.getViews() != null && editorView.getViews().hasSelection()) {
            return true;
        }
        if (DisplayUtil.isInMultiWindow(getContext())) {
            // In multi-window the geometry is not used; the last keyboard show or hide operation
            // recorded by the editor decides.
            return editorView != null ? editorView.getLastKeyboardOperate().isShowOperation() : false;
        }
        int[] locationInWindow = new int[2];
        getLocationInWindow(locationInWindow);
        // Bottom of the content in window terms: with top 0, window offset 0 and offsetY 1400 on a
        // 2400 px screen at density 3, the 1000 px gap exceeds 225 px, so the keyboard is reported
        // shown.
        int rootHeight = getTop() + offsetY + locationInWindow[1];

        if (inMultiWindowMode) {
            rootHeight -= getPaddingBottom();
        }
        // 剩余高度超过 75dp 视为软键盘弹出
        return DisplayUtil.getScreenHeight(activityRoot) - rootHeight > DisplayUtil.getDensity(
                activityRoot) * 75.0F;
    }


    /**
     * 保存笔记，保存完成之后运行 action
     */
    private void prepareAndSave(final Runnable action) {
        // Each branch ends by running action, directly or from a save or delete callback, so
        // callers can rely on it for the close step.
        editorView.release();
        NoteCore note = editorView.getNote();

        if (note.isClosed()) {
            if (action != null) {
                action.run();
            }
            return;
        }

        // Pending edits are committed before needsSaving checks the opened and dirty state.
        note.commitEdit();

        if (!needsSaving()) {
            if (action != null) {
                action.run();
            }
            return;
        }

        saveMissingFile();

        // A missing note folder means there is nothing on disk to keep, so the note record is
        // deleted instead of saved.
        if (new File(FileUtils.getNoteDir(editorView.getFolderPath())).exists() && !note.isClosed()) {
            if (note.isOpened()) {
                saveNote(true, action);
            } else {
                if (action != null)
                    action.run();
            }
        } else {
            NoteService2.deleteNote2(editorView.getNoteId(), new Callback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    if (action != null)
                        action.run();
                }
            });
        }
    }

    /**
     * 缩略图文件丢失时重新生成并更新笔记
     */
    private synchronized boolean saveMissingFile() {
        // Returns true only when it regenerated the thumbnail and wrote the note; a missing
        // folder, a null key or an existing thumbnail file each return false without writing.
        if (!new File(FileUtils.getNoteDir(editorView.getFolderPath())).exists()) {
            return false;
        }

        String picName = editorView.info.getKey();
        if (picName == null) {
            return false;
        }

        if (new File(FileUtils.thumbnailRoot + "/" + picName).exists()) {
            return false;
        }

        NoteSummary summary = editorView.getNote().summarize();

        picName = FileUtils.createSmallIcon(summary.picturePath, getContext());
        if (picName != null) {
            NoteService2.updateAttachment2(picName, FileUtils.thumbnailRoot + "/" + picName, true);
        }
        editorView.info.setKey(picName);
        NoteService2.updateNote2(
                editorView.getNoteId(),
                summary.title,
                summary.body,
                editorView.getFolderPath(),
                picName,
                true,
                null);
        return true;
    }

    /**
     * 底部栏可见或隐藏
     */
    private void setBottomViewVisible(final boolean visible) {
        if (bottomToolBar == null) {
            return;
        }
        // Posted so it runs after the current layout pass; the tool bar is re-initialised each
        // time and a visibility that already matches is left alone.
        post(new Runnable() {
            @Override
            public void run() {
                bottomToolBar.init(editorView, editorView.getCommandCenter());
                if (bottomToolBar.getVisibility() == (visible ? VISIBLE : GONE)) {
                    return;
                }
                if (visible) {
                    bottomToolBar.showAt(measuredHeight);
                } else {
                    bottomToolBar.hide();
                }
            }
        });
    }

    /**
     * 保存图片
     */
    public String savePicture(String tempFile) {
        NoteCore note = editorView.getNote();

        // The scaling is bracketed by a PIC transaction on the note's restore manager, and the
        // scaled file's path is returned.
        note.getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.PIC);
        String path = FileUtils.scaleImage(editorView.getNote(), tempFile, getContext());
        note.getRestoreManager().commitTransaction();
        return path;
    }

    /**
     * 设置编辑模式
     */
    public void setMode(int mode) {
        if (editorView != null) {
            editorView.setStarState(mode, false);
        }
    }

    /**
     * Order matters: the editor must be found before the controllers are initialised with it, and
     * the change listener is attached to the note obtained after openNote.
     */
    public void initEditor(View rootView, String id, String deviceId, int schemaVersion, long createdTime, int dirty, boolean pinned, final String folderId, String filePath) {
        this.rootView = rootView;
        editorView = (KCardModeInputView) findViewById(R.id.note_editor);

        toolController.init(editorView, this.rootView.findViewById(R.id.note_edit_bottom_panel));
        bottomToolBar = (BottomToolBar) findViewById(R.id.note_bottom);

        View title = findViewById(R.id.note_edit_title);

        titleBarController.init(editorView, title);
        cardView = findViewById(R.id.card_view);
        cardView.setEditorView(editorView);

        editorView.openNote(id, deviceId, schemaVersion, createdTime, dirty, pinned, folderId, filePath);
        editorView.bindToolBar(bottomToolBar, titleBarController, toolController);

        editorView.getNote().setCallback(noteChangeListener);

        // A pending layout collapses the top margin without animation, then requests the keyboard
        // after 500 ms unless a layout pass has already seen it appear.
        if (editorView.isPendingLayout()) {
            adjustTopMargin(true, false);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (keyboardShowing) {
                        return;
                    }
                    InputMethodHelper.showSoftInput(editorView);
                }
            }, 500L);
        }
    }

    /**
     * Playback is stopped first; while a recording is running it is stopped and saved, and the
     * save-and-release step is posted through EventCenter instead of running immediately.
     */
    public void finishEditing(final Runnable action) {
        closing = true;
        if (AudioController.getInstance().isPlaying()) {
            AudioController.getInstance().stopIfPlaying();
            AudioController.getInstance().release();
        }

        final Runnable doClose = new Runnable() {
            @Override
            public void run() {
                prepareAndSave(action);
                VoiceRecorder.getInstance().release();
                AudioController.getInstance().release();
            }
        };

        if (VoiceRecorder.getInstance().isRecording()) {
            VoiceRecorder.getInstance().stopAndSave();
            EventCenter.getInstance().post(doClose);
        } else {
            doClose.run();
        }
    }

    /**
     * 进入预览模式
     */
    public void setPreviewMode(boolean isPreview) {
        editorView.setPreviewMode(isPreview);
        titleBarController.setPreviewMode(isPreview);

    }

    public boolean needsSaving() {
        // True when the note is opened or the editor has its dirty flag set.
        return editorView.getNote().isOpened() || editorView.dirty;

    }

    /**
     * Deletes the note's local folder; the caller does this only for a note that was never saved.
     */
    public void cleanUp() {
        cn.norvavio.note.core.util.FileUtils.deleteRecursively(new File(editorView.getNote().getBaseDir()));
    }

    public void hideMenu() {
        if (editorView != null && editorView.getMenu() != null) {
            editorView.getMenu().hideAll();
        }
    }

    /**
     * Same stop sequence as finishEditing but the closing step only releases the editor and runs
     * action, without saving.
     */
    public void closeEditor(final Runnable action) {
        closing = true;

        if (AudioController.getInstance().isPlaying()) {
            AudioController.getInstance().stopIfPlaying();
            AudioController.getInstance().release();
        }

        final Runnable doClose = new Runnable() {
            @Override
            public void run() {
                editorView.release();
                if (action != null) {
                    action.run();
                }
            }
        };


        if (VoiceRecorder.getInstance().isRecording()) {
            VoiceRecorder.getInstance().stopAndSave();
            EventCenter.getInstance().post(doClose);
        } else {
            doClose.run();
        }
    }

    public void onPermissionGranted(String permission) {
        // Continues the action that required the permission: camera, picture selection or
        // recording, matched by permission name.
        if (Manifest.permission.CAMERA.equals(permission)) {
            //扫描图片
            toolController.openCamera();
        }else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            //选取图片
            if (editorView.getViews() != null) {
                editorView.getViews().selectTool(1);
            }
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            //录音
            editorView.getCommandCenter().dispatchCommand("ID_RECORD");
        }
    }

    public boolean isNoteLocked() {
        return editorView.getNote().isClosed();
    }

    public boolean isCardModeShowing() {
        if (editorView == null) {
            return false;
        }
        // The result comes from clearPendingLayout, not from a separate visibility check.
        return editorView.clearPendingLayout();
    }

    /**
     * 当软键盘收起时触发
     */
    protected void onKeyboardHidden() {
        // The flag is updated before the margin and tool bar changes so a layout triggered by them
        // does not re-enter this method.
        keyboardShowing = false;
        adjustTopMargin(false, true);
        editorView.setKeyboradShowing(false);
        if (editorView.getViews() != null) {
            editorView.getViews().hideToolPanel();
        }
        setBottomViewVisible(false); // 关闭底部栏
    }

    public void reload() {
        if (editorView != null) {
            editorView.reload();
        }
    }

    /**
     * 软键盘显示时触发
     */
    protected void onKeyboardShown() {
        keyboardShowing = true;
        adjustTopMargin(true, true);
        editorView.setKeyboradShowing(true);
        setBottomViewVisible(true); //底部栏可见
    }

    public String getNoteId() {
        return editorView.getNoteId();
    }

    public NoteEditView2 getView() {
        return editorView;
    }

    public void dismissPanels() {
        if (editorView != null) {
            editorView.dismissPanels();
        }
    }

    /**
     * 保存当前的编辑
     */
    public void saveIfNeeded() {
        // Closing or locked notes are skipped; only a note reporting isRunning is saved, and
        // without apply.
        if (closing) {
            return;
        }

        //  已经被锁定
        if (editorView.getNote().isClosed()) {
            return;
        }

        if (editorView.getNote().isRunning()) {
            editorView.getNote().saveIfActive();
            saveNote(false, null); // 不关闭
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean kbVisible;

        if (editorView != null && editorView.getViews() != null) {

            // bo keeps the offset from the previous pass; in multi-window with a selection it is
            // replaced by half the natural height.
            int bo = bottomPanelOffset;
            if (!editorView.getViews().hasSelection()) {
                bottomPanelOffset = getMeasuredHeight() - measuredHeight;
            } else if (DisplayUtil.isInMultiWindow(getContext())) {
                bo = measuredHeight / 2;
            }

            // With getHeight 1800 and natural height 1400 this is 400; with a selection and bo 600
            // it becomes 1000 and the offsets are 800 and 600, which also places the tool bar at
            // 800.
            int invalidHeight = getHeight() - measuredHeight;

            if (editorView.getViews() != null && editorView.getViews().hasSelection()) {
                invalidHeight += bo; // 加上panel offset就好
            }

            editorView.setInvalidHeight(invalidHeight);
            if (editorView.getViews().hasSelection()) {
                editorView.getViews().setOffsets(measuredHeight - bo, bo);
            } else {
                editorView.getViews().setOffsets(measuredHeight, bo);
            }

            if (bottomToolBar != null) {
                if (editorView.getViews().hasSelection()) {
                    bottomToolBar.updatePosition(measuredHeight - bo);
                } else {
                    bottomToolBar.updatePosition(measuredHeight);
                }
            }
        }

        // Uses the natural height, not the substituted measured height, as the content bottom for
        // keyboard detection.
        kbVisible = isSoftKeyboardShowing(measuredHeight, getContext(), false);
        if (kbVisible) {
            if (!keyboardShowing) {
                onKeyboardShown();
            }
        } else {
            //如果监听到软键盘的状态变更为隐藏状态
            if (keyboardShowing) {
                onKeyboardHidden();
            }
        }
        // The bottom is forced to top plus the substituted measured height and changed is passed
        // as true so children are always laid out again.
        super.onLayout(true, left, top, right, top + getMeasuredHeight());
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = getMeasuredHeight();

        // The natural height stays in measuredHeight while the view reports the card's available
        // height as its own.
        int targetHeight = KCardView.computeAvailableHeight(this);

        setMeasuredDimension(getMeasuredWidth(), targetHeight);
    }
}
