package cn.norvavio.note.edit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.norvavio.note.R;
import cn.norvavio.note.core.NoteCore;

public class EditNoteRecordTest extends EditNoteActivityTest {

    /** Job 5: the record button records into the note's audio folder and adds an audio paragraph. */
    @Test
    public void recordingAddsAnAudioParagraph() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        // The bottom bar as the editor binds it when the keyboard opens.
        cn.norvavio.note.edit.ui.tool.BottomToolBar bar = activity.findViewById(R.id.note_bottom);
        bar.init(view, view.getCommandCenter());
        activity.findViewById(R.id.bottom_item_record).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cn.norvavio.note.base.cache.VoiceRecorder.getInstance().isRecording());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.bottom_item_record).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!cn.norvavio.note.base.cache.VoiceRecorder.getInstance().isRecording());
        NoteCore note = view.getNote();
        boolean audio = false;
        for (int i = 0; i < note.getParagraphs().size(); i++) {
            audio |= note.getParagraphs().get(i).getContent().getType() == cn.norvavio.note.core.ParagraphContent.BLOCK;
        }
        assertTrue(audio);
    }
}
