/*
 * A FrameLayout toolbar at the bottom of the note editor whose buttons forward taps as string
 * commands to an EditCommandHandler, recording statistics for some of them. init inflates the
 * layout into the view once, binds the button fields and applies themed icons; refreshEnabledState
 * returns early until init has set the handler. showAt places the bar so its bottom edge sits at a
 * given y, and updatePosition calls it only when that y changes. refreshEnabledState enables
 * buttons from the note's current selection and restore history, and updateFormatIcons swaps in a
 * keyboard icon on the button whose panel is open.
 */
package cn.norvavio.note.edit.ui.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.Dimens;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.action.EditCommandHandler;
import cn.norvavio.note.edit.util.FileUtils;

/**
 * 编辑界面底部ToolBar
 */

public class BottomToolBar extends FrameLayout {
    private NoteEditView editor;
    private EditCommandHandler commandCenter; // 监听事件
    private ImageView checklistButton; // 设置为清单
    private ImageView picButton; //  插入图片
    private ImageView recordButton; // 开始录音
    private ImageView formatButton; // 格式
    private ImageView doneButton; // 完成
    private ImageView recoverButton; // 回复原状态
    /**
     * The y last passed to showAt, before the bar height is subtracted; updatePosition compares
     * against this raw value.
     */
    private int topPosition;

    /**
     * Maps each button id to its command name. Only checklist, done and recover record a
     * statistic; picture, record and format dispatch without one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String stat = null;
            if (v.getId() == IdRes.bottom_item_list) {
                commandCenter.dispatchCommand("ID_STYLE_CHECK_LIST");
                stat = "edit_click_checklist";
            } else if (v.getId() == IdRes.bottom_item_image) {
                commandCenter.dispatchCommand("ID_PIC");
            } else if (v.getId() == IdRes.bottom_item_record) {
                commandCenter.dispatchCommand("ID_RECORD");
            } else if (v.getId() == IdRes.bottom_item_format) {
                commandCenter.dispatchCommand("ID_FORMAT");
            } else if (v.getId() == IdRes.bottom_item_done) {
                commandCenter.dispatchCommand("ID_HIDE_KEYBOARD");
                stat = "edit_click_complete_button";
            } else if (v.getId() == IdRes.bottom_item_recover) {
                commandCenter.dispatchCommand("ID_RECOVER");
                stat = "edit_undo";
            }
            if (stat != null) {
                Statistics.recordEvent(stat);
            }
        }
    };

    public BottomToolBar(Context context) {
        super(context);
    }

    public BottomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView getRecord() {

        return recordButton;
    }

    /**
     * Only five buttons get themed icons here; the done button keeps the image from the layout.
     */
    private void applyTheme() {
        Drawable d = ITheme.getDrawable(DrawableRes.note_edit_format_bg_repeat, ITheme.FillingColor.one);
        findViewById(IdRes.root).setBackgroundDrawable(d);

        checklistButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_checklist, ITheme.FillingColor.seven));
        picButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_pic, ITheme.FillingColor.seven));

        recordButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_start_record_audio, ITheme.FillingColor.seven));
        formatButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_format, ITheme.FillingColor.seven));
        recoverButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_recover, ITheme.FillingColor.seven));
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Acts only when the layout params are FrameLayout.LayoutParams; otherwise the call does
     * nothing. The top margin is the given y minus the bar height, so the bar ends at that y: with
     * y 1200 and a bar height of 144 px, the margin becomes 1056. topPosition keeps the
     * unsubtracted 1200. The existing params object is changed in place, and button states are
     * refreshed on every show.
     */
    public void showAt(int showMarginTop) {
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            topPosition = showMarginTop;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            showMarginTop -= getResources().getDimensionPixelSize(Dimens.note_edit_bottom_layout_height);
            lp.setMargins(lp.leftMargin, showMarginTop, lp.rightMargin, lp.bottomMargin);
            setVisibility(View.VISIBLE);
            refreshEnabledState();
        }
    }

    /**
     * Returns at once if a handler is already set, so the layout is inflated and listeners
     * attached only on the first call with a non-null handler.
     */
    public void init(NoteEditView editor1, EditCommandHandler commandCenter_) {
        if (commandCenter != null) return;
        commandCenter = commandCenter_;
        editor = editor1;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutRes.note_editor_bottom, this);

        checklistButton = (ImageView) findViewById(IdRes.bottom_item_list);
        checklistButton.setOnClickListener(clickListener);
        picButton = (ImageView) findViewById(IdRes.bottom_item_image);
        picButton.setOnClickListener(clickListener);
        recordButton = (ImageView) findViewById(IdRes.bottom_item_record);
        recordButton.setOnClickListener(clickListener);

        doneButton = (ImageView) findViewById(IdRes.bottom_item_done);
        doneButton.setOnClickListener(clickListener);

        formatButton = (ImageView) findViewById(IdRes.bottom_item_format);
        formatButton.setOnClickListener(clickListener);
        recoverButton = (ImageView) findViewById(IdRes.bottom_item_recover);
        recoverButton.setOnClickListener(clickListener);

        applyTheme();
    }

    /**
     * "Choose mode" means the note's current item is valid. "last" holds when the selection is at
     * the last boundary or the last item is at the end. The media flag holds when only a video,
     * only an image or only audio is selected. Checklist and format need all three false, picture
     * only needs choose mode off, and recover follows whether the restore manager has history.
     * Record and done are never disabled here.
     */
    public void refreshEnabledState() {
        if (commandCenter == null) return;
        NoteCore note = editor.getNote();
        final boolean isChooseMode = FileUtils.isCurrentItemValid(note);
        boolean last = FileUtils.isSelectionAtLastBoundary(note)
                || FileUtils.isLastAtEnd(note);
        boolean isVideo = FileUtils.isOnlyVideoSelected(note)
                || FileUtils.isOnlyImageSelected(note)
                || FileUtils.isOnlyAudioSelected(note);
        checklistButton.setEnabled(!isChooseMode && !last && !isVideo);
        picButton.setEnabled(!isChooseMode);
        formatButton.setEnabled(!isChooseMode && !last && !isVideo);
        recoverButton.setEnabled(note.getRestoreManager().hasHistory());
    }

    /**
     * Skips the work while the bar is hidden or when y equals the last position given to showAt.
     */
    public void updatePosition(int y) {
        if (getVisibility() != View.VISIBLE) return;
        if (topPosition == y) return;
        showAt(y);
    }

    /**
     * Status 1 (picture panel open) shows a keyboard icon on the picture button, and status 2
     * (format panel open) shows it on the format button. Any other value restores both default
     * icons.
     */
    public void updateFormatIcons(int formatPanelStatus) {

        // 1: picture panel shown, 2: format panel shown
        if (formatPanelStatus == 1) {
            picButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_keyboard, ITheme.FillingColor.seven));
            formatButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_format, ITheme.FillingColor.seven));
        } else if (formatPanelStatus == 2) {
            picButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_pic, ITheme.FillingColor.seven));
            formatButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_keyboard, ITheme.FillingColor.seven));
        } else {
            formatButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_format, ITheme.FillingColor.seven));
            picButton.setImageDrawable(ITheme.getDrawable(DrawableRes.note_edit_pic, ITheme.FillingColor.seven));
        }
    }
}
