/*
 * Records audio through the bottom bar and plays it back through the audio paragraph's footer. The
 * test grants storage, binds the bar, grants the asked microphone permission, writes 64 bytes into
 * the file the recorder was given, lets two seconds pass and stops, then checks the paragraph's
 * recorded length and its file. ShadowMediaPlayer is given the file's length so a tap on the
 * footer's play button can play it; a drawn frame and real sleeps let the player's tick move the
 * progress. A second recording must then get its own file while the first keeps its 64 bytes.
 */
package cn.norvavio.note.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cn.norvavio.note.R;
import cn.norvavio.note.base.cache.AudioController;
import cn.norvavio.note.base.cache.VoiceRecorder;
import cn.norvavio.note.core.AudioTag;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.edit.layout.AudioItemView;
import cn.norvavio.note.edit.layout.NoteItem;

public class EditNoteRecordTest extends EditNoteActivityTest {

    /**
     * The record button asks for the microphone, then records into the note's audio folder
     * and adds an audio paragraph holding the recording's length; a tap on the paragraph's play
     * button plays it back, again from the start once it has played to its end.
     */
    @Test
    public void recordingAddsAnAudioParagraphThatPlaysBack() throws Exception {
        // Storage is granted up front, so the only permission the record button asks for is the
        // microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditNoteActivity activity = openNew().get();
        NoteEditView2 view = editor(activity);
        // The bottom bar as the editor binds it when the keyboard opens.
        cn.norvavio.note.edit.ui.tool.BottomToolBar bar = activity.findViewById(R.id.note_bottom);
        bar.init(view, view.getCommandCenter());
        // Without the microphone permission the user is asked first; recording starts once granted.
        activity.findViewById(R.id.bottom_item_record).performClick();
        // Right after the click nothing records yet; the RECORD_AUDIO request is still pending.
        assertTrue(!VoiceRecorder.getInstance().isRecording());
        assertEquals(android.Manifest.permission.RECORD_AUDIO, grantAskedPermission(activity)[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(VoiceRecorder.getInstance().isRecording());
        NoteCore note = view.getNote();
        // The last BLOCK paragraph is the recording just added; -1 means none and fails below.
        int index = -1;
        for (int i = 0; i < note.getParagraphs().size(); i++) {
            if (note.getParagraphs().get(i).getContent().getType() == ParagraphContent.BLOCK) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        // The shadow recorder writes nothing: the microphone's bytes go to the file it was given.
        Files.write(new File(note.getParagraphs().get(index).getContent().getBlock().getPath()).toPath(), new byte[64]);
        // Two seconds of looper time give the recorder's clock a length near 2000 ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.bottom_item_record).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!VoiceRecorder.getInstance().isRecording());

        AudioTag audio = note.getParagraphs().get(index).getContent().getBlock();
        // getPage holds the recording's length in ms; the range 2000 up to 3000 allows for the two
        // seconds idled plus the time before the stop ran.
        assertTrue(String.valueOf(audio.getPage()), audio.getPage() >= 2000 && audio.getPage() < 3000);
        File recorded = new File(view.getFolderPath(), audio.getPath());
        assertTrue(recorded.isFile());
        // The player finds the file 2.5 s long, a little longer than the recorder's clock said.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(recorded)),
                new ShadowMediaPlayer.MediaInfo(2500, 0));
        NoteItem item = view.getLayouts().getItemAt(index);
        AudioItemView footer = item.getFooter();
        // The play button's x is the footer's left bound plus 20 dp converted by density; at
        // density 2 that is 40 px in from the left.
        int playButtonX = footer.getBounds().left + (int) (20 * view.getResources().getDisplayMetrics().density);
        tap(view, playButtonX, item.getTop() + footer.getHeight() / 2);
        assertTrue(AudioController.getInstance().isPlayingFile(recorded.getPath()));
        // A frame drawn while it plays hooks the item to the player (Robolectric draws none itself);
        // the player's once-a-second tick (its own thread) then moves the item's progress.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Polls up to 400 times at 50 ms (about 20 s) because the tick runs on the player's own
        // thread, not on the looper; each pass idles the looper to run what the tick posts.
        for (int i = 0; i < 400 && footer.getProgress() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(footer.getProgress() > 0);
        // Two more seconds take playback past the 2.5 s length, so the player has reached the end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(!AudioController.getInstance().isPlaying());

        // Played to its end, a second tap plays it again from the start.
        tap(view, playButtonX, item.getTop() + footer.getHeight() / 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(AudioController.getInstance().isPlaying());

        // A second recording goes to a file of its own, so the first one stays as it was.
        activity.findViewById(R.id.bottom_item_record).performClick();
        // The same record button starts and stops; two seconds pass between the presses.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.bottom_item_record).performClick();
        ShadowLooper.idleMainLooper();
        // A set of paths counts distinct files, so two entries mean the second recording did not
        // reuse the first path.
        java.util.Set<String> files = new java.util.HashSet<>();
        for (cn.norvavio.note.core.KParagraph paragraph : note.getParagraphs()) {
            if (paragraph.getContent().getType() == ParagraphContent.BLOCK) {
                files.add(paragraph.getContent().getBlock().getPath());
            }
        }
        assertEquals(2, files.size());
        // The first file still holds exactly the 64 bytes written earlier, so the second recording
        // did not write over it.
        assertEquals(64, recorded.length());
    }
}
