/*
 * Holds an open note as a list of paragraphs read from and written to a single file, one paragraph
 * per line, and manages its lifecycle. open and readFile load the file, saveTo and saveAndBackup
 * write it, setActive schedules NoteBackup runs on timers, and paste and mergeFrom insert other
 * paragraphs at the selection end. Paragraph content type 0 is text, 1 a picture and 2 an audio
 * block. Attachment files live in the parent directory of the note file and are deleted by
 * removeImage, removeAudio and reloadFrom once no paragraph refers to them.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.text.TextHolder;
import cn.norvavio.note.core.util.FileUtils;
import cn.norvavio.note.core.util.NoteFileLister;
import cn.norvavio.note.core.util.NumberParser;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NoteCore {
    /**
     * Paragraphs in document order; an index into this list is the paragraph index the selection
     * uses.
     */
    private       List<KParagraph>         paragraphs = new ArrayList();
    private       NoteEditor               selection  = new SelectionController(this);
    private       NoteInfo                 info;
    private       NoteSummary              summary    = new NoteSummary();
    /**
     * Becomes true the first time setActive(true) is called and is reset by reloadFrom.
     */
    private       boolean                  opened     = false;
    private       boolean                  dirty      = false;
    /**
     * True while the note is active. saveAndBackup, reloadFrom and a finished backup set it back
     * to false.
     */
    private       boolean                  running    = false;
    /**
     * Gates fireEvent: while false, observers get no events.
     */
    private       boolean                  autoNotify = true;
    private       boolean                  closed     = false;
    private       List<Observer>           observers  = new ArrayList();
    /**
     * Path of the note file itself; getBaseDir is its parent directory.
     */
    private final String                   dir;
    private final NoteBackup               backup;
    private       ChangeVerifier           listener;
    private       ResourceLookup           storage;
    private       String                   name;
    private       ChangeCallback           callback;
    private       FileKeyResolver          resolver;
    private       KNoteRestoreManager      restoreManager;
    private       TextHolder               dataSource;

    public NoteCore(String dir) {
        this.dir = dir;
        this.backup = new NoteBackup(this);
        this.restoreManager = new KNoteRestoreManager(this);
    }

    /**
     * Calls updateNumbering on every paragraph from startIdx to endIdx inclusive; both must be
     * valid indices.
     */
    private void releaseRange(int startIdx, int endIdx) {
        for (int i = startIdx; i <= endIdx; ++i) {
            KParagraph midParagraph = this.paragraphs.get(i);
            midParagraph.updateNumbering();
        }
    }

    /**
     * Used when pasting into a container paragraph. The texts of all non-picture, non-audio pasted
     * paragraphs are joined with no separator and inserted at the selection end, and pasted media
     * are dropped. Example: texts "ab" and "cd" pasted at span 3 insert "abcd" and move the caret
     * to span 7.
     */
    private void mergeParagraph(KParagraph paragraph, List<KParagraph> others) {
        KTextParagraph textPara = paragraph.content.getTextParagraph();
        StringBuilder builder = new StringBuilder();
        int count = others.size();

        for (int i = 0; i < count; ++i) {
            KParagraph other = others.get(i);
            ParagraphContent content = other.content;
            if (content.getType() != 1 && content.getType() != 2) {
                String otherText = content.getTextParagraph().getText();
                builder.append(otherText);
            }
        }

        NoteEditor selection = this.getSelection();
        int selEndIdx = selection.getSelectionEnd().getSpanIndex();
        textPara.insertText(builder.toString(), selEndIdx);
        selection.setSelection(selection.getSelectionEnd().getParaIndex(), selEndIdx + builder.toString().length());
        // Clearing the layout cache forces the changed paragraph to be laid out again.
        paragraph.setLayoutCache((LayoutCache) null);
    }

    private void writeParagraphs(BufferedOutputStream bos) throws IOException {
        int count = this.paragraphs.size();

        for (int i = 0; i < count; ++i) {
            KParagraph paragraph = this.paragraphs.get(i);
            paragraph.writeTo(bos);
        }
    }

    /**
     * Counts audio paragraphs whose block path equals key, stopping early once count are found, so
     * the result is between 0 and count. key must be non-null.
     */
    private int countAudio(String key, int count) {
        int paragraphCount = this.paragraphs.size();
        int index = 0;
        int result = 0;

        for (; index < paragraphCount; ++index) {
            KParagraph paragraph = this.paragraphs.get(index);
            ParagraphContent content = paragraph.content;
            if (content.getType() == 2) {
                if (key.equals(content.getBlock().getPath())) {
                    ++result;
                }

                if (result >= count) {
                    result = count;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Each call creates its own Timer. delay is in milliseconds and the log shows whole seconds,
     * e.g. 30000 prints "30 s".
     */
    private void scheduleBackup(int delay) {
        System.out.println("NoteCore start Backup in " + delay / 1000 + " s");
        (new Timer()).schedule(new TimerTask() {
            public void run() {
                backup.start2();
            }
        }, (long) delay);
    }

    /**
     * Inserts pasted paragraphs at the selection end and then places the caret. When both the
     * current paragraph and the first pasted one are text, a single pasted paragraph is merged at
     * the caret. Otherwise the current paragraph is split at the caret if needed and the first
     * pasted paragraph is appended to it. An empty current paragraph, or a non-text-only one
     * receiving a media paragraph first, is replaced. A media current paragraph keeps its place
     * and everything goes after it.
     */
    private void insertParagraphs(List<KParagraph> others) {
        int selStartIdx = this.selection.getSelectionEnd().getParaIndex();
        KParagraph currentPara = this.getParagraphs().get(selStartIdx);
        int nextIdx;
        if (currentPara.content.getType() != 1 && currentPara.content.getType() != 2) {
            if (others.get(0).content.getType() != 1 && others.get(0).content.getType() != 2) {
                if (!currentPara.isEmptyParagraph()) {
                    int curSelEndOffset = this.getSelection().getSelectionEnd().getSpanIndex();
                    // A single-paragraph text paste stays inside the current paragraph, so the
                    // method returns early with the caret after the inserted text, e.g. offset 2
                    // plus "xyz" gives offset 5.
                    if (others.size() <= 1) {
                        currentPara.mergeAt(others.get(0), curSelEndOffset);
                        this.getSelection().setSelection(selStartIdx, curSelEndOffset + others.get(0).getText().length());
                        return;
                    }

                    if (!currentPara.isAtEnd(curSelEndOffset)) {
                        currentPara.splitAt(curSelEndOffset, false);
                    }

                    currentPara.appendParagraph(others.get(0), false);
                    // The first pasted paragraph was absorbed above, so insertion continues from
                    // source index 1.
                    this.insertAll(others, 1, selStartIdx + 1);
                } else {
                    this.paragraphs.remove(selStartIdx);
                    this.insertAll(others, 0, selStartIdx);
                }

                // This offset, once selStartIdx is added, points at the last pasted paragraph.
                nextIdx = others.size() - 1;
            } else {
                int curSelEndOffset = this.getSelection().getSelectionEnd().getSpanIndex();
                if (currentPara.isTextOnly()) {
                    if (!currentPara.isAtEnd(curSelEndOffset)) {
                        currentPara.splitAt(curSelEndOffset, false);
                    }

                    this.insertAll(others, 0, selStartIdx + 1);
                    // The pasted paragraphs went after the current one, so the offset is the full
                    // count. With selStartIdx 4 and three pasted, they occupy 5 to 7 and nextIdx
                    // becomes 7.
                    nextIdx = others.size();
                } else {
                    this.paragraphs.remove(selStartIdx);
                    this.insertAll(others, 0, selStartIdx);
                    nextIdx = others.size() - 1;
                }
            }
        } else {
            this.insertAll(others, 0, selStartIdx + 1);
            nextIdx = others.size();
        }

        nextIdx += selStartIdx;
        KParagraph nextParagraph = this.paragraphs.get(nextIdx);
        // True when the paste ends with a picture or audio paragraph, which then needs a text
        // paragraph after it for the caret.
        boolean appendNewLine = nextParagraph.getContent().getType() == 1 || nextParagraph.getContent().getType() == 2;
        // Not at the document end: if the following paragraph is media, the caret goes to the
        // start of the last pasted paragraph when that one is text. If the last pasted paragraph
        // is also media, a new empty paragraph is inserted to hold the caret. Otherwise the caret
        // goes to the start of the following paragraph.
        if (nextIdx != this.paragraphs.size() - 1) {
            nextParagraph = this.paragraphs.get(nextIdx + 1);
            if (nextParagraph.content.getType() == 1 || this.paragraphs.get(nextIdx + 1).content.getType() == 2) {
                if (!appendNewLine) {
                    this.getSelection().setSelection(nextIdx, 0);
                } else {
                    this.insertParagraph("", nextIdx + 1);
                    this.getSelection().setSelection(nextIdx + 1, 0);
                }
            } else {
                this.getSelection().setSelection(nextIdx + 1, 0);
            }
        } else if (!appendNewLine) {
            int endIdx = nextParagraph.getText().length();
            this.getSelection().setSelection(nextIdx, endIdx);
        } else {
            this.appendParagraph("");
            this.getSelection().setSelection(nextIdx + 1, 0);
        }

        // Renumbers everything between the paste position and the caret paragraph.
        this.releaseRange(selStartIdx, this.getSelection().getSelectionEnd().getParaIndex());
    }

    /**
     * Works like countAudio, but for picture paragraphs (type 1) and their picture paths.
     */
    private int countImages(String key, int count) {
        int paragraphCount = this.paragraphs.size();
        int index = 0;
        int result = 0;

        for (; index < paragraphCount; ++index) {
            KParagraph paragraph = this.paragraphs.get(index);
            ParagraphContent content = paragraph.content;
            if (content.getType() == 1) {
                if (key.equals(content.getPicture().getPath())) {
                    ++result;
                }

                if (result >= count) {
                    result = count;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Copies every file listed in the other note's base directory into this note's base directory,
     * keeping the file name. The first IOException stops the remaining copies.
     */
    private void copyAttachments(NoteCore otherCore) {
        List<String> files = NoteFileLister.listFilePaths(otherCore.getBaseDir());
        if (files != null && files.size() != 0) {
            try {
                String basePath = this.getBaseDir() + "/";
                int count = files.size();

                for (int i = 0; i < count; ++i) {
                    String srcFile = files.get(i);
                    String destFile = basePath + FileUtils.getFileName(srcFile);
                    File src = new File(srcFile);
                    File dest = new File(destFile);
                    FileUtils.copyFile(src, dest);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A new note starts with one empty text paragraph; nothing is written to disk until a save.
     */
    public static NoteCore create(String dir) {
        NoteCore note = new NoteCore(dir);
        KParagraph paragraph = new KParagraph(note, "");
        note.getParagraphs().add(paragraph);
        return note;
    }

    /**
     * Returns "" when the file does not exist or cannot be read.
     */
    public static String loadText(String dir) {
        NoteCore note = new NoteCore(dir);
        return note.readFile(dir) ? note.toPlainText() : "";
    }

    /**
     * Returns null when reading fails; a successful load also fills the summary.
     */
    public static NoteCore open(String dir) {
        long t1 = System.currentTimeMillis();
        NoteCore note = new NoteCore(dir);
        boolean ok = note.readFile(dir);
        if (ok) {
            note.summarize();
        }

        long t2 = System.currentTimeMillis();
        System.out.println("NoteCore open time: " + (t2 - t1) + " ms");
        return !ok ? null : note;
    }

    public void close() {
        this.closed = true;
    }

    /**
     * Writes only while the note is active and not closed.
     */
    public void saveIfActive() {
        if (!this.closed) {
            if (this.running) {
                this.saveAndBackup();
            }
        }
    }

    void notifyListener() {
        if (this.callback != null) {
            this.callback.onChanged();
        }
    }

    /**
     * Observers are called in the order they were added.
     */
    void fireEvent(int event) {
        if (this.autoNotify) {
            Iterator<Observer> iterator = this.observers.iterator();

            while (iterator.hasNext()) {
                Observer observer = iterator.next();
                observer.onEvent(event);
            }

        }
    }

    public void setListener(ChangeVerifier listener) {
        this.listener = listener;
    }

    public void removeObserver(Observer observer) {
        this.observers.remove(observer);
    }

    public void addObserver(Observer observer) {
        if (!this.observers.contains(observer)) {
            this.observers.add(observer);
        }

    }

    public void setStorage(ResourceLookup storage) {
        this.storage = storage;
    }

    public void setInfo(NoteInfo info) {
        this.info = info;
    }

    public void setResolver(FileKeyResolver resolver) {
        this.resolver = resolver;
    }

    public void setCallback(ChangeCallback callback) {
        this.callback = callback;
    }

    /**
     * The other note's paragraphs are re-pointed at this note before pasting. Then its attachment
     * files are copied across so the pasted picture and audio paths exist under this base
     * directory. Nothing happens for a null or empty list.
     */
    public void mergeFrom(NoteCore other) {
        List<KParagraph> pagraphs = other.getParagraphs();
        if (pagraphs != null && pagraphs.size() != 0) {
            int count = pagraphs.size();

            for (int i = 0; i < count; ++i) {
                KParagraph item = pagraphs.get(i);
                item.setDocument(this);
            }

            this.paste(pagraphs);
            this.copyAttachments(other);
        }
    }

    /**
     * Copies the three fields into the existing summary object, so references returned earlier by
     * getSummary see the update.
     */
    public void setSummary(NoteSummary s) {
        this.summary.title = s.title;
        this.summary.body = s.body;
        this.summary.picturePath = s.picturePath;
    }

    public void setDataSource(TextHolder dataSource) {
        this.dataSource = dataSource;
    }

    public void appendParagraph(String text) {
        this.insertParagraph(text, this.paragraphs.size());
    }

    public void insertParagraph(String text, int index) {
        this.paragraphs.add(index, new KParagraph(this, text));
    }

    /**
     * The layout lock is taken whenever the selection is not empty, even when there is nothing to
     * paste. A container paragraph at the selection end receives only the merged text; otherwise
     * whole paragraphs are inserted.
     */
    public void paste(List<KParagraph> list) {
        NoteEditor selection = this.getSelection();
        if (!selection.selectsNothing()) {
            selection.lockLayout();
        }

        if (list == null || list.size() == 0) {
            return;
        }

        int index = selection.getSelectionEnd().getParaIndex();
        KParagraph targetId = this.paragraphs.get(index);
        if (targetId.isContainer()) {
            this.mergeParagraph(targetId, list);
        } else {
            this.insertParagraphs(list);
        }

    }

    /**
     * Inserts src from index from to its end at consecutive positions starting at to, keeping
     * their order. For example, from 1 and to 5 with three items puts src[1] at 5 and src[2] at 6.
     * The same objects are inserted.
     */
    public void insertAll(List<KParagraph> src, int from, int to) {
        for (int i = src.size(); from < i; ++to) {
            this.paragraphs.add(to, src.get(from));
            ++from;
        }

    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void detachAll() {
        int count = this.paragraphs.size();

        for (int i = 0; i < count; ++i) {
            KParagraph paragraph = this.paragraphs.get(i);
            paragraph.setLayoutCache((LayoutCache) null);
        }

    }

    /**
     * Order matters: running is tested before it is updated, so only a change from inactive to
     * active schedules the 30 s backup. Activating while a backup is running cancels that run and
     * schedules another 15 s later.
     */
    public void setActive(boolean z) {
        if (z && !this.opened) {
            this.opened = true;
        }

        if (!this.running && z) {
            this.scheduleBackup(1000 * 30);
        }

        this.running = z;
        if (this.backup.isRunning() && z) {
            this.backup.setCanceled(true);
            this.scheduleBackup(15000);
        }

    }

    /**
     * Deletes the audio file only when the restore manager reports it unused and no audio
     * paragraph still points at it. Returns whether the delete was attempted.
     */
    boolean removeAudio(String path) {
        if (!this.restoreManager.isAudioUnused(path)) {
            return false;
        }

        if (this.countAudio(path, 2) == 0) {
            String fullPath = this.getBaseDir() + "/" + path;
            File file = new File(fullPath);
            FileUtils.deleteFile(file);
            return true;
        } else {

            return false;
        }
    }

    public TextHolder getDataSource() {
        return this.dataSource;
    }

    void setAutoNotify(boolean notify) {
        this.autoNotify = notify;
    }

    /**
     * Applies the same rule as removeAudio to picture files.
     */
    boolean removeImage(String path) {
        if (!this.restoreManager.isPicUnused(path)) {
            return false;
        }

        if (this.countImages(path, 2) == 0) {
            String fullPath = this.getBaseDir() + "/" + path;
            File file = new File(fullPath);
            FileUtils.deleteFile(file);
            return true;
        } else {

            return false;
        }
    }

    /**
     * The history is cleared first. A note with no non-empty text is shut down instead of saved.
     */
    public void commitEdit() {
        this.restoreManager.resetHistory();
        if (this.isEmpty()) {
            this.shutdown();
        } else {
            this.saveIfActive();
        }

    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * Appends one paragraph per line to the current list, so callers start from an empty list. A
     * missing file gives false, and an empty file gives true with no paragraphs.
     */
    public boolean readFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }

        KParagraph paragraph = null;
        boolean success = true;
        BufferedReader iis = null;

        try {
            iis = new BufferedReader(new FileReader(file));

            String track;
            while ((track = iis.readLine()) != null) {
                paragraph = new KParagraph(this);
                this.paragraphs.add(paragraph);
                paragraph.parseText(track);
            }

            // A note whose last line is audio gets an extra empty text paragraph after it.
            if (paragraph != null && paragraph.getContent().getType() == 2) {
                paragraph = new KParagraph(this);
                this.paragraphs.add(paragraph);
                paragraph.parseText("");
            }

            return success;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (iis != null) {
                    iis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Marks the note closed, which stops saveIfActive and prevents new backup runs.
     */
    public void shutdown() {
        this.closed = true;
        String path = this.getBaseDir();
        path.contains("cn.norvavio.note");
    }

    /**
     * Reloads the paragraphs from filePath, deletes attachment files that the old content
     * referenced but the new content does not, then saves. Example: old pictures [a, b] and new
     * pictures [b] delete only a.
     */
    public void reloadFrom(String filePath) {
        List<String> imageFiles = this.getImagePaths();
        List<String> audioFiles = this.getAudioPaths();
        Iterator<KParagraph> iterator = this.paragraphs.iterator();

        while (iterator.hasNext()) {
            KParagraph paragraph = iterator.next();
            paragraph.setLayoutCache((LayoutCache) null);
        }

        // A copy is kept so the old paragraphs can be restored if the read fails.
        List<KParagraph> oldParagraphs = new ArrayList(this.paragraphs);
        this.paragraphs.clear();
        // Reset before reading so the reloaded note is not treated as an active session.
        this.running = false;
        this.opened = false;
        this.selection.flush();
        // A file that cannot be read leaves the previous paragraphs in place and nothing is
        // deleted or saved.
        if (!this.readFile(filePath)) {
            this.paragraphs.clear();
            this.paragraphs.addAll(oldParagraphs);
            return;
        }
        String filePrefix = this.getBaseDir() + "/";
        List<String> paths = this.getImagePaths();
        int count = imageFiles.size();

        String filePath1;
        File file;
        int i;
        for (i = 0; i < count; ++i) {
            filePath1 = imageFiles.get(i);
            if (!paths.contains(filePath1)) {
                file = new File(filePrefix + filePath1);
                FileUtils.deleteFile(file);
            }
        }

        paths = this.getAudioPaths();
        count = audioFiles.size();

        for (i = 0; i < count; ++i) {
            filePath1 = audioFiles.get(i);
            if (!paths.contains(filePath1)) {
                file = new File(filePrefix + filePath1);
                FileUtils.deleteFile(file);
            }
        }

        this.saveAndBackup();
    }

    /**
     * running is cleared and the callback notified whether or not the save succeeded; the backup
     * is deleted only on success.
     */
    public void saveAndBackup() {
        if (this.saveTo(this.dir)) {
            this.backup.clearBackup();
        }
        this.running = false;
        this.notifyListener();
    }

    /**
     * Synchronized so concurrent calls, such as the backup thread's, write one at a time. The file
     * is truncated and rewritten. The result is true only when writing and flushing succeeded;
     * close errors are only printed.
     */
    public synchronized boolean saveTo(String filepath) {
        long startTime = System.currentTimeMillis();
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        boolean ok = false;

        try {
            File file = new File(filepath);
            fos = new FileOutputStream(file, false);
            bos = new BufferedOutputStream(fos);
            this.writeParagraphs(bos);
            bos.flush();
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (ok) {
            long endTime = System.currentTimeMillis();
            System.out.println("NoteCore save time: " + (endTime - startTime) + " ms");
        }

        return ok;
    }

    /**
     * Returns the audio block paths of type 2 paragraphs in document order, keeping duplicates.
     */
    public List<String> getAudioPaths() {
        List<String> paths = new ArrayList();
        int count = this.paragraphs.size();

        for (int i = 0; i < count; ++i) {
            KParagraph paragraph = this.paragraphs.get(i);
            ParagraphContent content = paragraph.getContent();
            if (content.getType() == 2) {
                paths.add(content.getBlock().getPath());
            }
        }

        return paths;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getDir() {
        return this.dir;
    }

    public FileKeyResolver getResolver() {
        return this.resolver;
    }

    public String getBaseDir() {
        return FileUtils.getParentPath(this.dir);
    }

    public NoteInfo getInfo() {
        return this.info;
    }

    public ChangeVerifier getListener() {
        return this.listener;
    }

    public List<KParagraph> getParagraphs() {
        return this.paragraphs;
    }

    public List<String> getImagePaths() {
        List<String> paths = new ArrayList();
        int count = this.paragraphs.size();

        for (int i = 0; i < count; ++i) {
            KParagraph paragraph = this.paragraphs.get(i);
            ParagraphContent content = paragraph.getContent();
            if (content.getType() == 1) {
                paths.add(content.getPicture().getPath());
            }
        }

        return paths;
    }

    /**
     * Text paragraphs give their text, and pictures and audio give fixed placeholder strings.
     * Empty items are skipped and the rest joined with '\n'. Example: text "a", an empty text and
     * a picture give "a", a newline, then the picture placeholder.
     */
    public String toPlainText() {
        StringBuilder content = new StringBuilder();
        List<KParagraph> paragraphs = this.getParagraphs();
        int count = paragraphs.size();

        for (int i = 0; i < count; ++i) {
            KParagraph paragraph = paragraphs.get(i);
            ParagraphContent paragraphContent = paragraph.getContent();
            String text = "";
            if (paragraphContent.getType() == 0) {
                text = paragraphContent.getTextParagraph().getText();
            } else if (paragraphContent.getType() == 1) {
                text = "[图片]";
            } else if (paragraphContent.getType() == 2) {
                text = "[录音文件]";
            }

            if (text.length() > 0) {
                if (content.length() > 0) {
                    content.append('\n');
                }

                content.append(text);
            }
        }

        return content.toString();
    }


    /**
     * Builds a summary and also stores it in this note through setSummary. The loop ends once both
     * a body and a first picture are found. The body is made of non-empty text lines joined with
     * '\n' and cut to 256 characters. The first picture gives picturePath under the base
     * directory.
     */
    public NoteSummary summarize() {
        NoteSummary summarize = new NoteSummary();
        if (this.paragraphs.size() > 0) {
            summarize.title = "";
        }

        StringBuilder bodyText = new StringBuilder();
        // title is "" on both paths above, so bodyMinLines is 2 and the body takes at most two
        // lines.
        int bodyMinLines = summarize.title.length() > 0 ? 1 : 2;
        String noteContent = "";
        boolean body = false;
        boolean pic = false;
        int lines = 0;
        int count = this.paragraphs.size();

        for (int i = 0; i < count && (!body || !pic); ++i) {
            KParagraph para = paragraphs.get(i);
            ParagraphContent paraData = para.content;
            String text;
            if (paraData.getType() == 0) {
                if (!body) {
                    text = paraData.getTextParagraph().getText();
                    if (text.length() > 0) {
                        ++lines;

                        if (bodyText.length() > 0) {
                            bodyText.append('\n');
                        }

                        bodyText.append(text);
                        if (lines == bodyMinLines) {
                            body = true;
                        }

                        // The length check runs after appending, e.g. a 300-character first line
                        // is cut to 256 and ends the body.
                        if (bodyText.length() > 256) {
                            bodyText.setLength(256);
                            body = true;
                        }
                    }
                }
            } else if (paraData.getType() == 1) {
                // Records the placeholder of the first picture or audio paragraph seen, which is
                // used only when no text was found.
                if (NumberParser.isEmpty(noteContent)) {
                    noteContent = "[图片]";
                }

                if (!pic) {
                    ImageInfo image = paraData.getPicture();
                    summarize.picturePath = this.getBaseDir() + "/" + image.getPath();
                    pic = true;
                }
            } else if (paraData.getType() == 2) {
                if (NumberParser.isEmpty(noteContent)) {
                    noteContent = "[录音文件]";
                }
            }
        }

        summarize.body = bodyText.toString();
        if (NumberParser.isEmpty(summarize.body)) {
            summarize.body = noteContent;
        }

        this.setSummary(summarize);
        return summarize;
    }

    public NoteSummary getSummary() {
        return this.summary;
    }

    public KNoteRestoreManager getRestoreManager() {
        return this.restoreManager;
    }

    public NoteEditor getSelection() {
        return this.selection;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.selection.toString());
        sb.append('\n');
        int size = this.paragraphs.size();

        for (int i = 0; i < size; ++i) {
            sb.append(this.paragraphs.get(i).toString());
            sb.append('\n');
        }

        return sb.toString();
    }

    public ResourceLookup getStorage() {
        return this.storage;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isOpened() {
        return this.opened;
    }

    /**
     * True when no paragraph reports non-empty text, including a note with no paragraphs.
     */
    public boolean isEmpty() {
        int count = this.paragraphs.size();

        for (int i = 0; i < count; ++i) {
            KParagraph paragraph = this.paragraphs.get(i);
            if (paragraph.hasNonEmptyText()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Supplied through setResolver and handed out by getResolver.
     */
    public interface FileKeyResolver {
        String resolvePath(String path);

        String getFileKey(String path);
    }

    /**
     * Called by notifyListener after saveAndBackup and after a backup whose restore step
     * succeeded.
     */
    public interface ChangeCallback {
        void onChanged();
    }
}
