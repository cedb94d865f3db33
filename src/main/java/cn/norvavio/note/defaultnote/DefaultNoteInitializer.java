/*
 * Seeds the app with sample notes bundled under the assets folder note, one subfolder per note.
 * Each subfolder's conf.xml is parsed into a Note with its info and property. Its optional thumb
 * file is copied into the thumbnails directory, and every file under core is copied into the
 * note's user directory. The notes are built on a background thread and passed in one batch to
 * NoteServiceClient. The caller's onDone runs when there is nothing to create, when an exception
 * occurs, or from either service callback.
 */
package cn.norvavio.note.defaultnote;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Xml;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.remind.RemindDialog;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DefaultNoteInitializer {

    /**
     * Returns null instead of throwing when any step fails, even after some files were already
     * copied. Only a failure while closing leftover streams in finally escapes as IOException.
     */
    private Note importNote(Context context, String dir, AssetManager am, long now) throws IOException {
        Note note = new Note();
        NoteInfo info = new NoteInfo();
        note.setInfo(info);
        NoteProperty property = new NoteProperty();
        note.setProperty(property);
        InputStream is = null;
        OutputStream os = null;
        try {
            XmlPullParser xpp = Xml.newPullParser();
            // Reads assets note/<dir>/conf.xml as UTF-8. Only the tags named in the switch are
            // used; any other tag is passed over.
            xpp.setInput(am.open("note" + File.separator + dir + File.separator + "conf.xml"), "utf-8");

            int evtType = xpp.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                if (evtType == XmlPullParser.START_TAG) {
                    switch (xpp.getName()) {
                        case "id":
                            // The same id goes to both the info and the property, and later names
                            // the user directory that receives the core files.
                            String id = xpp.nextText();
                            info.setId(id);
                            property.setNoteId(id);
                            break;
                        case "title":
                            info.setTitle(xpp.nextText());
                            break;
                        case "body":
                            info.setBody(xpp.nextText());
                            break;
                        case "thumb_key":
                            info.setThumbKey(xpp.nextText());
                            break;
                        case "remind":
                            // Only text that Boolean.parseBoolean reads as true, ignoring case,
                            // sets a reminder, using RemindDialog's default time.
                            if (Boolean.parseBoolean(xpp.nextText())) {
                                property.setRemindTime(RemindDialog.defaultRemindTime());
                            }
                            break;
                        case "order":
                            // Order is an offset subtracted from the shared import time. With now
                            // = 1,000,000 and order 5, the note gets 999,995, so a larger order
                            // value gives an earlier time. A non-integer value throws and makes
                            // the whole note null.
                            long time = now - Integer.parseInt(xpp.nextText());
                            info.setOrderTime(time);
                            property.setOrderTime(time);
                            break;
                    }
                }
                evtType = xpp.next();
            }
            // Runs only after the whole XML is parsed, so the thumb key is known wherever it
            // appears. The destination file is named by that key, and missing parent folders are
            // created first.
            if (!TextUtils.isEmpty(info.getThumbKey())) {
                File thumbFile = new File(FileUtils.getThumbnailsDir(context), info.getThumbKey());
                if (!thumbFile.getParentFile().exists()) {
                    thumbFile.getParentFile().mkdirs();
                }
                is = am.open("note" + File.separator + dir + File.separator + "thumb");
                os = new FileOutputStream(thumbFile);
                cn.norvavio.note.base.util.FileUtils.copyStream(is, os);
                is.close();
                is = null;
                os.close();
                os = null;
            }
            File dstCoreDir = FileUtils.getUserDir(context, null, info.getId());
            // Every entry under core is copied flat into the note's user directory, keeping its
            // file name.
            String[] coreFiles = am.list("note" + File.separator + dir + File.separator + "core");
            for (String coreFile : coreFiles) {
                is = am.open("note" + File.separator + dir + File.separator + "core" + File.separator + coreFile);
                os = new FileOutputStream(new File(dstCoreDir, coreFile));
                cn.norvavio.note.base.util.FileUtils.copyStream(is, os);
                is.close();
                is = null;
                os.close();
                os = null;
            }
        } catch (Throwable e) {
            note = null;
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
        return note;
    }

    private List<Note> loadNotesFromAssets(Activity activity) {
        try {
            AssetManager am = activity.getAssets();
            // Each entry under note is treated as one note folder. Null is returned when there are
            // none or listing fails, and an empty list when every import fails.
            String[] notes = am.list("note");
            if (notes == null || notes.length == 0) {
                return null;
            }
            List<Note> values = new ArrayList<>();
            // One timestamp is shared by all notes, so their order offsets count back from the
            // same instant.
            long now = System.currentTimeMillis();
            for (String note : notes) {
                try {
                    // A failed import (null) is skipped, so the other notes are still created.
                    Note imported = importNote(activity, note, am, now);
                    if (imported != null) {
                        values.add(imported);
                    }
                } catch (Throwable t) {
                    //ignore
                }
            }
            return values;
        } catch (Throwable t) {
            //ignore
        }
        return null;
    }

    public void createDefaultNotes(final Activity activity, final Runnable onDone) {
        // The work runs on a new thread, so onDone can be called off the UI thread, as on the
        // empty path below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil2.info("Note", "initDefaultNote begin");
                try {
                    List<Note> notes = loadNotesFromAssets(activity);
                    // Both null and an empty list still report completion through onDone.
                    if (notes == null || notes.size() == 0) {
                        onDone.run();
                        return;
                    }
                    NoteServiceClient.getInstance().createNote(notes, new NoteServiceClient.ClientCallbackAdapter<Void>() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            LogUtil2.info("Note", "NoteService createNote error");
                            onDone.run();
                        }

                        @Override
                        public void onSuccess() {
                            LogUtil2.info("Note", "NoteService createNote success");
                            onDone.run();
                        }
                    });
                    LogUtil2.info("Note", "initDefaultNote success");
                } catch (Exception e) {
                    e.printStackTrace();
                    onDone.run();
                    LogUtil2.info("Note", "initDefaultNote error");
                }
            }
        }).start();
    }
}
