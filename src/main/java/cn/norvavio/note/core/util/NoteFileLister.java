/*
 * Lists what a note directory holds: titles from its "note" file, and the paths of its other
 * regular files. encodePath and decodePath swap slashes and dashes so that paths and single file
 * names can be converted into each other.
 */
package cn.norvavio.note.core.util;

import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NoteFileLister {
    public static String encodePath(String filename) {
        return filename.replace('/', '-');
    }

    /**
     * Turns every dash into a slash, so the round trip changes names that already held a dash:
     * "a-b/c" encodes to "a-b-c" and decodes to "a/b/c".
     */
    public static String decodePath(String filename) {
        return filename.replace('-', '/');
    }

    /**
     * Returns null when the note file is missing or has no paragraphs; otherwise the texts of
     * non-blank type-0 paragraphs in paragraph order, which may be an empty list.
     */
    public static List<String> listNoteTitles(String path) {
        File noteFile = new File(path, "note");
        if (!noteFile.exists()) {
            return null;
        }
        NoteCore note = NoteCore.open(noteFile.getAbsolutePath());
        List<KParagraph> paragraphs = note.getParagraphs();
        if (paragraphs == null || paragraphs.isEmpty()) {
            return null;
        }
        List<String> titles = new ArrayList<>();
        for (KParagraph paragraph : paragraphs) {
            if (paragraph.getContent().getType() == 0) {
                String text = paragraph.getText();
                if (text != null && !text.trim().equals("")) {
                    titles.add(text);
                }
            }
        }
        return titles;
    }

    /**
     * Returns null for a missing path, a plain file or an empty directory; subdirectories and the
     * note file itself are left out.
     */
    public static List<String> listFilePaths(String path) {
        File directory = new File(path);
        if (!directory.exists() || directory.isFile()) {
            return null;
        }
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                String name = file.getAbsolutePath();
                if (!name.endsWith("/note")) {
                    paths.add(name);
                }
            }
        }
        return paths;
    }

    public static List<String[]> listFilePathsWithNames(String path) {
        File directory = new File(path);
        if (!directory.exists() || directory.isFile()) {
            return null;
        }
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        List<String[]> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                String path2 = file.getAbsolutePath();
                if (!path2.endsWith("/note")) {
                    // Each entry pairs the absolute path with the file name decoded back into
                    // slash form.
                    paths.add(new String[]{path2, decodePath(file.getName())});
                }
            }
        }
        return paths;
    }
}
