/*
 * Saves and loads a note as a directory named by the note's name, holding a note.md file. saveNote
 * hands that directory to writeNoteTo, which empties it, opens note.md and gives a WriteContext to
 * writeParagraphs, where the selected paragraphs copy their resources through it. importNote opens
 * note.md from such a directory with NoteCore.open and merges the result into the given note. Both
 * paths print their elapsed time to standard output.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class NoteFiles {
    /**
     * Deletes only the direct entries of the directory through FileUtils.deleteFile; a missing
     * path, a plain file or an empty directory is left alone.
     */
    private static void clearDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists() || dir.isFile()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteFile(file);
        }
    }

    /**
     * Returns false without touching targetNote when its name is not a directory, the directory
     * has no entries, or note.md there cannot be opened.
     */
    public static boolean importNote(NoteCore targetNote) {
        String path = targetNote.getName();
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        long copyStart = System.currentTimeMillis();
        NoteCore note = NoteCore.open(path + "/note.md");
        if (note == null) {
            return false;
        }
        // Merging happens only after a successful open, so each false return above leaves
        // targetNote as it was.
        targetNote.mergeFrom(note);
        long copytime = System.currentTimeMillis() - copyStart;
        System.out.println("NoteCore pastToNote time: " + copytime + " ms");
        return true;
    }

    /**
     * Writes only the current selection; with nothing selected it writes nothing, and every path
     * that does not throw returns true.
     */
    private static boolean writeParagraphs(NoteCore note, WriteContext ctx) throws IOException {
        KParagraph p2;
        NoteEditor editor = note.getSelection();
        if (editor.selectsNothing()) {
            return true;
        }
        NoteEditor.TextPosition start = editor.getSelectionEnd();
        NoteEditor.TextPosition end = editor.getCursor();
        int startParaIndex = start.getParaIndex();
        int endParaIndex = end.getParaIndex();
        int startSpanIndex = start.getSpanIndex();
        int endSpanIndex = end.getSpanIndex();
        List<KParagraph> paras = note.getParagraphs();
        // Within one paragraph the span range runs from start to end. Across paragraphs, e.g. from
        // paragraph 2 span 3 to paragraph 4 span 1, paragraph 2 copies spans 3 to its length,
        // paragraph 3 copies whole, and paragraph 4 copies spans 0 to 1.
        if (startParaIndex == endParaIndex) {
            p2 = paras.get(startParaIndex);
        } else {
            KParagraph p1 = paras.get(startParaIndex);
            p1.copyResourcesRange(ctx, startSpanIndex, p1.getLength());
            for (int i2 = startParaIndex + 1; i2 < endParaIndex; i2++) {
                paras.get(i2).copyResources(ctx);
            }
            p2 = paras.get(endParaIndex);
            // Resetting the start lets the shared call below copy the last paragraph from its
            // beginning.
            startSpanIndex = 0;
        }
        p2.copyResourcesRange(ctx, startSpanIndex, endSpanIndex);
        return true;
    }

    /**
     * Any files already in targetDir are deleted before note.md is rewritten. Returns false when
     * targetDir is null or empty, or when an IOException is printed while writing.
     */
    private static boolean writeNoteTo(NoteCore note, String targetDir) {
        if (targetDir == null || targetDir.length() == 0) {
            return false;
        }
        long copyStart = System.currentTimeMillis();
        BufferedOutputStream bufferedStream = null;
        FileOutputStream stream = null;
        try {
            try {
                clearDirectory(targetDir);
                File noteFile = new File(targetDir + "/note.md");
                stream = new FileOutputStream(noteFile, false);
                bufferedStream = new BufferedOutputStream(stream);
                writeParagraphs(note, new WriteContext(bufferedStream, targetDir));
                bufferedStream.flush();
                try {
                    bufferedStream.close();
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    bufferedStream.close();
                    stream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return false;
            }
            long copytime = System.currentTimeMillis() - copyStart;
            System.out.println("NoteCore copy time: " + copytime + " ms");
            return true;
        } catch (Throwable th) {
            try {
                bufferedStream.close();
                stream.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Writes the note back into the directory named by its own name, the same location importNote
     * reads from.
     */
    public static boolean saveNote(NoteCore note) {
        return writeNoteTo(note, note.getName());
    }

    /**
     * Carries the open note.md stream and the target directory path to the paragraph copy methods.
     */
    public static class WriteContext {
        public final BufferedOutputStream stream;
        public final String path;

        public WriteContext(BufferedOutputStream stream, String path) {
            this.stream = stream;
            this.path = path;
        }
    }
}
