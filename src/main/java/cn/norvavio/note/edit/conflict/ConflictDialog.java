/*
 * Shows a non-cancelable dialog that lets the user resolve a sync conflict for an open note. It
 * opens with a tip and a single view-update button; pressing it swaps in a layout with cloud and
 * local tabs. The cloud tab shows text loaded from localPath and the local tab shows the note's
 * current plain text, both cached after first use. The apply button keeps either side, pushes the
 * note summary to NoteService2 through resolveConflict, deletes the file at localPath and closes
 * the dialog. The useCloud flag is shared between the tab listeners and the apply listener to
 * record which side is chosen.
 */
package cn.norvavio.note.edit.conflict;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;
import cn.norvavio.note.res.StringRes;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteSummary;
import cn.norvavio.note.core.util.NoteFileLister;
import cn.norvavio.note.edit.util.FileUtils;

import java.io.File;

public class ConflictDialog {
    private final NoteCore noteCore;

    private CustomDialog dialog;
    /**
     * Path of the file whose text fills the cloud tab; the note is reloaded from it when the cloud
     * side is applied, and the file is deleted afterwards.
     */
    private final String localPath;

    private String conflictText;

    private String localText;

    private final String noteId;
    /**
     * True while the cloud tab is selected; each run of dialogListener sets it back so the tabs
     * start on the cloud side.
     */
    private boolean useCloud = true;

    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The message area is replaced by the tab layout inside the same dialog rather than
            // opening a second one.
            ConflictDialog.this.dialog.resetContent();
            useCloud = true;
            View conflictView = LayoutInflater.from(ConflictDialog.this.dialog.getContext()).inflate(LayoutRes.note_edit_conflict_layout, null);
            final TextView conflictEditText = (TextView) conflictView.findViewById(IdRes.note_edit_conflict_content_container);

            ConflictDialog.this.dialog.setMessageView(conflictView);
            ConflictDialog.this.dialog.clearCardBottomPadding();

            conflictEditText.setText(getConflictText());

            styleTabs(conflictView);

            final View cloudTab = conflictView.findViewById(IdRes.note_edit_conflict_tab_cloud);

            final View localTab = conflictView.findViewById(IdRes.note_edit_conflict_tab_local);


            cloudTab.setSelected(true);

            localTab.setSelected(false);

            cloudTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the tab that is already selected returns early, so the text is
                    // not reset.
                    if (useCloud) return;

                    useCloud = true;
                    cloudTab.setSelected(true);
                    localTab.setSelected(false);

                    conflictEditText.setText(getConflictText());
                }
            });
            localTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!useCloud) return;

                    useCloud = false;

                    cloudTab.setSelected(false);
                    localTab.setSelected(true);

                    conflictEditText.setText(getLocalText());
                }
            });

            View apply = conflictView.findViewById(IdRes.note_edit_conflict_apply);


            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing the cloud copy first stops any recording or playback. It then
                    // reloads the note from the conflict file and marks the note dirty and not
                    // opened.
                    if (useCloud) {
                        if (VoiceRecorder.getInstance().isRecording()) {
                            VoiceRecorder.getInstance().stopAndSave();
                        }

                        if (AudioController.getInstance().isPlaying()) {
                            AudioController.getInstance().stopIfPlaying();
                        }

                        // This reload must happen before deleteLocalFile removes the same file
                        // below.
                        noteCore.getSelection().reloadFrom(localPath);

                        resolveConflict();
                        noteCore.setOpened(false);
                        noteCore.setDirty(true);
                    } else {
                        // Keeping the local side leaves the note content as it is, reports it
                        // through resolveConflict and marks the note opened.
                        resolveConflict();
                        noteCore.setOpened(true);
                    }

                    // The file at localPath is removed on both paths once the choice has been
                    // applied.
                    deleteLocalFile();
                    ConflictDialog.this.dismiss();
                }
            };


            apply.setOnClickListener(listener);
        }
    };

    public ConflictDialog(Context context, NoteCore doc, String noteId, String path) {
        noteCore = doc;

        // The fourth argument is stored as noteId and the third as localPath; ConflictReceiver
        // passes the path from its broadcast third and its note directory fourth.
        this.noteId = path;

        this.localPath = noteId;

        setupDialog(context);
    }

    private void setupDialog(Context context) {
        dialog = new CustomDialog(context);

        dialog.setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes it, so it stays until dismiss is called, which
        // the apply button does.
        dialog.setCancelable(false);
        // "View update" swaps in the tabs, so its click must not dismiss the dialog.
        dialog.setDismissOnButtonClick(false);
        dialog.applyHeight(false);

        dialog.setMessageRes(StringRes.note_edit_conflict_tip);

        dialog.setPositiveButtonById(StringRes.note_edit_conflict_view_update,
                ColorRes.dialog_item_important_background,
                dialogListener);
    }

    private void styleTabs(View conflictView) {
        TextView cloudTextView = (TextView) conflictView.findViewById(IdRes.note_edit_conflict_tab_cloud_textview);

        TextView localTextView = (TextView) conflictView.findViewById(IdRes.note_edit_conflict_tab_local_textview);

        View cloudUnderLineView = conflictView.findViewById(IdRes.note_edit_conflict_cloud_tab_underline);

        View localUnderLineView = conflictView.findViewById(IdRes.note_edit_conflict_local_tab_underline);

        Button apply = (Button) conflictView.findViewById(IdRes.note_edit_conflict_apply);

        int color = ITheme.getColor(ColorRes.dialog_item_important_background, ITheme.FillingColor.nine);


        int[] colors = new int[]{
                color,
                conflictView.getResources().getColor(ColorRes.note_edit_conflict_tab_unselected)
        };

        // The selected state comes first because a ColorStateList uses the first matching entry
        // and the empty set matches every state; a selected tab gets the theme color, any other
        // the unselected color.
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[0];

        ColorStateList stateList = new ColorStateList(states, colors);

        cloudTextView.setTextColor(stateList);
        localTextView.setTextColor(stateList);
        apply.setTextColor(color);

        // Each underline is given a drawable from its own getDrawable call, tinted with the same
        // state list as the tab text.
        Drawable cloudDrawable = conflictView.getResources().getDrawable(DrawableRes.note_edit_conflict_tab_underline_selector);
        androidx.core.graphics.drawable.DrawableCompat.setTintList(cloudDrawable, stateList);
        cloudUnderLineView.setBackgroundDrawable(cloudDrawable);

        Drawable localDrawable = conflictView.getResources().getDrawable(DrawableRes.note_edit_conflict_tab_underline_selector);
        androidx.core.graphics.drawable.DrawableCompat.setTintList(localDrawable, stateList);
        localUnderLineView.setBackgroundDrawable(localDrawable);
    }

    private void deleteLocalFile() {
        File file = new File(localPath);

        if (file.exists()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(file);
        }
    }

    private String getConflictText() {
        // Loaded once and reused when switching tabs; a null result would be loaded again on the
        // next call.
        if (conflictText == null) {
            conflictText = NoteCore.loadText(localPath);
        }

        return conflictText;
    }

    private String getLocalText() {
        if (localText == null) {
            // Taken from the in-memory note the first time the local tab is shown.
            localText = noteCore.toPlainText();
        }

        return localText;
    }

    private void resolveConflict() {
        final NoteSummary summary = noteCore.summarize();

        // Three cases by picture path. With no path, no thumbnail is passed. With an existing
        // file, a small icon is created and registered before the conflict is applied with it.
        // With a path whose file is missing, the conflict is applied with no thumbnail; the
        // attachment is then synced, and only if the callback reports true is the icon created,
        // registered and set as the note's thumbnail.
        if (TextUtils.isEmpty(summary.picturePath)) {
            NoteService2.applyNoteCoreConflict2(noteId, summary.title, summary.body,
                    noteCore.getBaseDir(), null);
        } else if (new File(summary.picturePath).exists()) {
            String thumbPath = FileUtils.createSmallIcon(summary.picturePath, dialog.getContext());
            NoteService2.updateAttachment2(thumbPath, FileUtils.thumbnailRoot + "/" + thumbPath, true);

            NoteService2.applyNoteCoreConflict2(noteId, summary.title, summary.body,
                    noteCore.getBaseDir(), thumbPath);
        } else {
            // The name passed to syncAttachment2 is derived from the picture's file name by
            // NoteFileLister.decodePath.
            final String thumbPath = NoteFileLister.decodePath(
                    cn.norvavio.note.core.util.FileUtils.getFileName(summary.picturePath));

            NoteService2.applyNoteCoreConflict2(noteId, summary.title, summary.body,
                    noteCore.getBaseDir(), null);

            NoteService2.syncAttachment2(noteId, thumbPath, summary.picturePath, new Callback<Boolean>() {

                @Override
                public void onResult(Boolean result) {
                    if (result) {
                        String thumbPath = FileUtils.createSmallIcon(summary.picturePath,
                                dialog.getContext());

                        NoteService2.updateAttachment2(thumbPath,
                                FileUtils.thumbnailRoot + "/" + thumbPath, true);

                        NoteService2.setThumbnail2(noteId, thumbPath);
                    }
                }

            });

        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isDialogShowing() {
        // ConflictReceiver checks this to avoid opening a second dialog while one is visible.
        return dialog != null && dialog.isShowing();
    }

    public void showDialog() {
        dialog.show();

        // A statistics event is recorded each time the dialog is shown.
        Statistics.recordEvent("conflict_dialog_show");
    }
}
