/*
 * Plays, stops or downloads the audio of a note's audio paragraphs, and keeps the edit view
 * repainting while downloads are pending. Paragraph contents being downloaded sit in indexMap.
 * While the map holds entries, run() invalidates the view every 60 ms and posts itself again, and
 * the loop ends once the download callbacks have emptied the map. Playback goes through the shared
 * AudioController, whose tag records which footer's audio info is playing. While a recording is
 * running, tapping the clip being recorded offers to finish it instead of playing it.
 */
package cn.norvavio.note.edit.ui.audio;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.RequestTracker;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.eventcenter.EventName;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.util.FileUtils;
import cn.norvavio.note.core.util.NoteFileLister;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.AudioItemView;
import cn.norvavio.note.edit.layout.NoteItem;
import cn.norvavio.note.edit.layout.NoteItemList;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioPlayController implements Runnable {

    private NoteEditView editView;

    /**
     * Bound to the looper of the thread that builds this controller; run() is posted to it.
     */
    private Handler refreshHandler = new Handler();

    /**
     * True while a refresh chain is queued, so scheduleRefresh never starts a second chain beside
     * it.
     */
    private boolean refreshScheduled;

    /**
     * Maps each downloading audio paragraph's content to its paragraph index; the refresh loop
     * keeps running while any entry remains.
     */
    private Map<ParagraphContent, Integer> indexMap = new HashMap<>();

    public AudioPlayController(NoteEditView editView) {
        this.editView = editView;
        editView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detaching drops the pending entries and the queued runnable, so the loop cannot
                // repaint a detached view. The flag is cleared so that a later scheduleRefresh can
                // start the loop again.
                indexMap.clear();
                refreshHandler.removeCallbacks(AudioPlayController.this);
                refreshScheduled = false;
            }
        });
        // Picks up downloads that began before this controller existed. Every audio paragraph
        // whose file path RequestTracker still reports as pending goes into indexMap, and one
        // refresh chain starts if any was found.
        List<KParagraph> paragraphs = editView.getNote().getParagraphs();
        boolean pending = false;
        for (KParagraph paragraph : paragraphs) {
            ParagraphContent content = paragraph.getContent();
            // type 2 is an audio paragraph
            if (content.getType() == 2) {
                String fileName = content.getBlock().getPath();
                File audio = new File(editView.getFolderPath(), fileName);
                if (RequestTracker.getInstance().isPending(audio.getPath())) {
                    pending = true;
                    indexMap.put(content, paragraphs.indexOf(paragraph));
                }
            }
        }
        if (pending) {
            scheduleRefresh();
        }
    }

    /**
     * Asks whether to finish the recording. The positive button posts EDIT_NOTE_STOP_RECORD_AUDIO,
     * which AudioRecordController's subscriber turns into stopRecording; the negative button only
     * closes the dialog.
     */
    private void showCompleteDialog() {
        CustomDialog dialog = new CustomDialog(editView.getContext());
        dialog.setMessageRes(R.string.note_audio_complete);
        dialog.setPositiveButtonById(R.string.note_complete, R.color.colorAccent,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventCenter.getInstance().postEvent(EventName.EDIT_NOTE_STOP_RECORD_AUDIO);
                    }
                });
        dialog.setNegativeButtonById(R.string.public_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // A touch outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void scheduleRefresh() {
        if (refreshScheduled) {
            return;
        }
        refreshScheduled = true;
        // Any leftover post of this runnable is removed before posting, so only one copy is
        // queued.
        refreshHandler.removeCallbacks(this);
        refreshHandler.postDelayed(this, 60);
    }

    /**
     * Reached from playAudio while a recording runs. If the tapped paragraph is the audio being
     * recorded, the finish dialog appears; otherwise a toast says that playback is not allowed
     * during recording.
     */
    private void playOrWarn(int idx) {
        ParagraphContent content = editView.getNote().getParagraphs().get(idx).getContent();
        String fileName = null;
        if (content.getType() == 2) {
            fileName = content.getBlock().getPath();
            if (VoiceRecorder.getInstance().isRecordingTo(fileName)) {
                showCompleteDialog();
                return;
            }
        }
        ToastUtil.showToast(R.string.note_audio_recording_forbid_play);
    }

    /**
     * Handles a tap on the audio paragraph at idx; preview mode and non-audio paragraphs are
     * ignored. A local file toggles playback, and a missing file is downloaded if the network is
     * up.
     */
    public void playAudio(final int idx) {
        if (editView.isPreviewMode()) {
            return;
        }
        ParagraphContent content = editView.getNote().getParagraphs().get(idx).getContent();
        if (content.getType() != 2) {
            return;
        }
        if (VoiceRecorder.getInstance().isRecording()) {
            playOrWarn(idx);
            return;
        }
        String fileName = content.getBlock().getPath();
        File audio = new File(editView.getFolderPath(), fileName);
        // Tapping the clip that is already playing stops it. The tag is compared by reference, so
        // the same file behind a different info object starts playing again instead of stopping.
        if (audio.exists()) {
            AudioItemView audioView = editView.getLayouts().getItemAt(idx).getFooter();
            if (AudioController.getInstance().isPlayingFile(audio.getPath())
                    && AudioController.getInstance().getTag() == audioView.getAudioInfo()) {
                AudioController.getInstance().stopIfPlaying();
            } else {
                // A non-zero footer progress resumes playback there; for example, progress 12000
                // is passed to seekTo before play. Zero starts from the beginning.
                int progress = audioView.getProgress();
                if (progress == 0) {
                    AudioController.getInstance().setFile(audio);
                    AudioController.getInstance().setTag(audioView.getAudioInfo());
                    AudioController.getInstance().play();
                } else {
                    AudioController.getInstance().setFile(audio);
                    AudioController.getInstance().seekTo(progress);
                    AudioController.getInstance().setTag(audioView.getAudioInfo());
                    AudioController.getInstance().play();
                }
                // Repaints the view once the new playback has been started.
                editView.invalidate();
            }
        } else {
            if (!NetworkUtil.isConnectedToNetwork(AppBase.getInstance())) {
                ToastUtil.showToast(R.string.public_network_invalid);
                return;
            }
            // The request gets the same path string that the constructor passes to isPending.
            final String url = audio.getPath();
            fileName = FileUtils.getFileName(url);
            // A path without a file name returns before any toast or tracking happens.
            if (fileName == null) {
                return;
            }
            fileName = NoteFileLister.decodePath(fileName);
            ToastUtil.showToast(R.string.note_audio_downloading);
            // The entry is registered before the request so the refresh loop repaints during the
            // download; the callback removes it.
            indexMap.put(content, idx);
            if (!refreshScheduled) {
                scheduleRefresh();
            }
            RequestTracker.getInstance().request(url, fileName, editView.getNoteId(),
                    new Callback<Boolean>() {
                @Override
                public void onResult(final Boolean result) {
                    final ParagraphContent fContent = content;
                    // The map and view updates run in a runnable posted to the view, on its UI
                    // thread.
                    editView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!result) {
                                Statistics.recordEvent("soundrecording_download_failure");
                            }
                            NoteItemList items = editView.getLayouts();
                            // The list may have shrunk during the download, and an index past its
                            // end returns here.
                            if (items.getCount() <= idx) {
                                return;
                            }
                            NoteItem item = items.getItemAt(idx);
                            // The entry is removed whether the download succeeded or failed, so
                            // the loop stops for this paragraph either way. The item checked is
                            // whichever one now sits at idx.
                            if (item.getNote().getContent().getType() == 2) {
                                indexMap.remove(fContent);
                                Rect bounds = new Rect();
                                bounds.offset(0, item.getTop());
                                editView.invalidate();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * One tick of the refresh loop. It repaints and posts itself again in 60 ms while downloads
     * remain; otherwise it clears the flag so the next scheduleRefresh can start a new chain.
     */
    @Override
    public void run() {
        if (indexMap.size() > 0) {
            editView.invalidate();
            refreshHandler.postDelayed(this, 60);
        } else {
            refreshScheduled = false;
        }
    }
}
