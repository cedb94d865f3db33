/*
 * Static helpers for the note editor, in three groups. Directory lookups create folders under the
 * app's files dir on demand, replacing any plain file that sits where a folder should be. Image
 * helpers cap sizes, make small thumbnails and hand results to NoteService2 on background threads.
 * Read-only queries compare the NoteCore selection end and cursor with the paragraph list.
 * rootPath and thumbnailRoot must be set before clearPendingFiles and createSmallIcon use them,
 * and cleanOnStart decides whether the next clearPendingFiles deletes anything.
 */
package cn.norvavio.note.edit.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.util.ImageUtil;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.core.util.NoteFileLister;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class FileUtils {
    /**
     * The folder whose direct children clearPendingFiles deletes. It must be set before that call,
     * because a null path makes the File constructor throw.
     */
    public static String rootPath;
    /**
     * When cleanOnStart is false, the call only sets it back to true, so clearing is skipped once
     * and the following call deletes every entry under rootPath. A missing root, a plain file or
     * an empty listing ends the call early.
     */
    public static void clearPendingFiles(){
        if(!cleanOnStart){
            cleanOnStart = true;
            return;
        }
        File root = new File(rootPath);
        if (!root.exists() || root.isFile()) {
            return;
        }
        File[] files = root.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (int i = 0; i < files.length; i ++) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(files[i]);
        }
    }

    /**
     * Inserts the path itself into the note as text at the current selection; a null path changes
     * nothing.
     */
    public static final void releaseImage(NoteCore core, String path) {
        if (path == null) {
            return;
        }
        NoteEditor selection = core.getSelection();
        selection.insertText(path);
    }

    /**
     * The paragraph index of the selection end is used without a range check, so it must be valid
     * for core.getParagraphs().
     */
    public static final boolean isCurrentItemValid(NoteCore core){
        NoteEditor selection = core.getSelection();
        NoteEditor.TextPosition selectionEnd = selection.getSelectionEnd();

        List<KParagraph> paragraphs = core.getParagraphs();
        KParagraph para = (KParagraph)paragraphs.get(selectionEnd.getParaIndex());
        return para.isContainer();

    }

    /**
     * The selection end serves as the start and the cursor as the end of a half-open range of
     * spans. With the end at paragraph 2 span 3 and the cursor at paragraph 4 span 1, (2,3) and
     * (3,0) are inside, while (2,2) and (4,1) are not.
     */
    public static final boolean isPositionInSelection(NoteCore core,int paraIndex,int spanIndex){
        NoteEditor selection = core.getSelection();
        if(selection.isEmpty() ){
            return false;
        }
        NoteEditor.TextPosition selectionEnd = selection.getSelectionEnd();
        NoteEditor.TextPosition cursor = selection.getCursor();
        if(paraIndex < selectionEnd.getParaIndex()){
            return false;
        }else if(paraIndex > cursor.getParaIndex()){
            return false;
        }
        if(paraIndex == selectionEnd.getParaIndex()){
            if(spanIndex < selectionEnd.getSpanIndex() ){
                return false;
            }
        }
        if(paraIndex == cursor.getParaIndex() ){
            if(spanIndex >= cursor.getSpanIndex() ){
                return false;
            }
        }
        return true;
    }

    /**
     * Shrinks rect to fit inside maxWidth by maxHeight, keeping its aspect ratio and its top-left
     * corner; a rect that already fits comes back as an unchanged copy. The side with the larger
     * overflow ratio is pinned to its limit. For example, 2560x1000 in 1280x4096 compares 2.0 with
     * about 0.24, so the width becomes 1280 and the height 1280*1000/2560 = 500.
     */
    private static final Rect fitRect(int maxWidth, int maxHeight, Rect rect)
    {
        Rect newRect = new Rect(rect);
        if ((rect.width() > maxWidth) || (rect.height() > maxHeight))
        {
            if ((float) rect.width() / maxWidth > (float) rect.height() / maxHeight)
            {
                newRect.bottom = ((int)(newRect.top + (float) maxWidth * rect.height() / rect.width()));
                newRect.right = (newRect.left + maxWidth);
            }
            else
            {
                newRect.right = ((int)(newRect.left + (float) maxHeight * rect.width() / rect.height()));
                newRect.bottom = (newRect.top + maxHeight);
            }
        }
        return newRect;
    }

    /**
     * Caps the image at 1280x4096 and lets the selection place it, with getTextRange returning the
     * new path. It then starts compressAsync on that path. A null or missing path returns null.
     */
    public static final String scaleImage(NoteCore core,String path,Context context){

        if (path == null)return null;
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        String newPath = null;

        try {
            Rect bounds = ImageUtil.getImageBounds(path);
            if(bounds.width() > 1280 || bounds.height()>4096){
                bounds = fitRect(1280, 4096, bounds);
            }

            NoteEditor selection = core.getSelection();
            newPath = selection.getTextRange(path, bounds.width(), bounds.height());
            FileUtils.compressAsync(newPath);
        }  finally {
            // This runs even when a step above throws, so a source copied into the app cache dir
            // is deleted whether or not placing succeeded.
            if(cn.norvavio.note.base.util.FileUtils.isInCacheDir(file,context)){
                file.delete();
            }
        }

        return newPath;
    }



    /**
     * Looks up the selection text at offset for the path and passes it to saveThumbnailAsync; a
     * null path or missing file returns before the lookup.
     */
    public static final void deleteImage(NoteCore core, String path, int offset) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        String promptText = core.getSelection().getTextAt(path,offset);
        FileUtils.saveThumbnailAsync(promptText);
    }

    /**
     * Only builds the path; unlike the other directory helpers it creates nothing.
     */
    public static String getNoteDir(String path)
    {
        File fileDir = new File(path, "note");
        return fileDir.getAbsolutePath();
    }

    public static File getFilesRoot(Context context) {
        File fileDir = context.getFilesDir();
        // A plain file occupying the files dir is deleted first so that mkdirs can create the
        // folder; a failed mkdirs is not reported.
        if (fileDir.exists()&& fileDir.isFile()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(fileDir);
        }
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return fileDir;
    }

    public static File getUserDir(Context context,String userId,String noteId) {
        File rootDir = getFilesRoot(context);
        // A null or empty userId maps to "local", so an anonymous note "abc" lives under
        // files/local/abc.
        rootDir = new File(rootDir,defaultIfEmpty(userId)+"/"+noteId);

        if (rootDir.exists()&& rootDir.isFile()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(rootDir);
        }
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        return rootDir;
    }

    public static File getConflictDir(Context context,String userId,String noteId){
        File rootDir = FileUtils.getFilesRoot(context);
        // Conflict copies are kept apart from the user folders, under
        // files/conflict/<user>/<note>, with the same "local" default.
        rootDir = new File(rootDir,"conflict/"+FileUtils.defaultIfEmpty(userId) + "/" + noteId);
        if (rootDir.exists() && rootDir.isFile()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(rootDir);
        }
        if(!rootDir.exists()){
            rootDir.mkdirs();
        }
        return rootDir;
    }

    /**
     * Resizes the image into a temporary file within a 90x90 box and names the result with
     * NoteService2.getFileKey2 of that temp path. It copies the result to thumbnailRoot/<name>,
     * deletes the temp and returns the name, so thumbnailRoot must be set first. It returns null
     * for a null, empty or missing path, a failed resize or an IOException.
     */
    public static final String createSmallIcon(String path,Context context) {
        if ((path == null) || (path.length() == 0))return null;
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {

            Rect bounds  = new Rect(0,0,90,90);
            String newPath = File.createTempFile("temp", ".tmp").getAbsolutePath();
            File newFile = ImageUtil.resizeImage(path, newPath, bounds, false,false,true,true);

            if (newFile != null) {
                String filename = NoteService2.getFileKey2(newFile.getAbsolutePath());
                String desfile = thumbnailRoot + "/" + filename;

                File des = new File(desfile);
                File parent = des.getParentFile();
                if(parent != null){
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
                cn.norvavio.note.core.util.FileUtils.copyFile(newFile, des);
                cn.norvavio.note.core.util.FileUtils.deleteFile(newFile);
                return filename;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final String createThumbnail(String path,String outPath,Context context) {
        if ((path == null) || (path.length() == 0))return null;
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            float density = context.getResources().getDisplayMetrics().density;
            // Converts 30 dp to pixels with rounding: density 2.0 gives 60, and density 2.75 gives
            // 82.5 + 0.5, which truncates to 83.
            int size = (int)(density * 30 + 0.5f);
            Rect bounds  = new Rect(0,0,size,size);
            String newPath = File.createTempFile("temp", ".tmp").getAbsolutePath();
            File newFile = ImageUtil.resizeImage(path, newPath, bounds, false,false,true,true);

            if (newFile != null) {
                String filename = NoteService2.getFileKey2(newFile.getAbsolutePath());
                // The thumbnail always lands at the fixed name outPath/thumb, while the returned
                // name is the key of the temp file, not this path.
                String desfile =  outPath + "/thumb";
                File des = new File(desfile);
                File parent = des.getParentFile();
                if(parent != null){
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
                cn.norvavio.note.core.util.FileUtils.copyFile(newFile, des);
                cn.norvavio.note.core.util.FileUtils.deleteFile(newFile);
                return filename;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * True only when selection.isEmpty() reports true and the selection end sits at span 0 of a
     * paragraph whose content type is 1. Unlike isLastAtEnd, the index is not range-checked here.
     */
    public static final boolean isOnlyImageSelected(NoteCore core){
        NoteEditor selection = core.getSelection();
        if(!selection.isEmpty()){
            return false;
        }

        NoteEditor.TextPosition selectionEnd = selection.getSelectionEnd();
        List<KParagraph> paragraphs = core.getParagraphs();
        int paraIndex = selectionEnd.getParaIndex();
        KParagraph para = (KParagraph)paragraphs.get(paraIndex);
        boolean result = para.content.getType() == 1
                && selectionEnd.getSpanIndex() == 0;
        return result;

    }


    /**
     * The same test as isOnlyImageSelected, but for span 1 of a type 1 paragraph.
     */
    public static final boolean isOnlyVideoSelected(NoteCore core){
        NoteEditor selection = core.getSelection();
        if(!selection.isEmpty()){
            return false;
        }

        NoteEditor.TextPosition selectionEnd = selection.getSelectionEnd();
        List<KParagraph> paragraphs = core.getParagraphs();
        int paraIndex = selectionEnd.getParaIndex();
        KParagraph para = (KParagraph)paragraphs.get(paraIndex);
        boolean result = para.content.getType() == 1
                && selectionEnd.getSpanIndex() == 1;
        return result;

    }

    /**
     * The same test, for span 1 of a type 2 paragraph.
     */
    public static final boolean isOnlyAudioSelected(NoteCore core){
        NoteEditor selection = core.getSelection();
        if(!selection.isEmpty()){
            return false;
        }

        NoteEditor.TextPosition selectionEnd = selection.getSelectionEnd();
        List<KParagraph> paragraphs = core.getParagraphs();
        int paraIndex = selectionEnd.getParaIndex();
        KParagraph para = (KParagraph)paragraphs.get(paraIndex);
        boolean result = para.content.getType() == 2
                && selectionEnd.getSpanIndex() == 1;
        return result;

    }
    /**
     * Returns files/Thumbnails, created on demand.
     */
    public static File getThumbnailsDir(Context context) {
        File rootDir = getFilesRoot(context);
        rootDir = new File(rootDir,"Thumbnails");

        if (rootDir.exists() && rootDir.isFile()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(rootDir);
        }
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        return rootDir;
    }


    /**
     * Creates <path>/audio if needed, removing a plain file of that name first.
     */
    public static final String getAudioDir(String path)
    {
        File fileDir = new File(path, "audio");
        if (fileDir.exists() && fileDir.isFile()) {
            fileDir.delete();
        }
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return fileDir.getAbsolutePath();
    }

    public static String generateUniqueId(){
        // Hashes a random UUID joined with the current milliseconds through Md5Utils2;
        // generateUniqueName computes its result the same way.
        String uuid = UUID.randomUUID().toString() + System.currentTimeMillis();

        return cn.norvavio.note.base.util.Md5Utils2.stringMd5(uuid);
    }

    public static String generateUniqueName() {
        String uuid = UUID.randomUUID().toString() + System.currentTimeMillis();

        return cn.norvavio.note.base.util.Md5Utils2.stringMd5(uuid);
    }

    public static final String defaultIfEmpty(String value) {
        return TextUtils.isEmpty(value) ? "local" : value;
    }

    /**
     * Also false while the selection reports isModified or when the index falls outside the
     * paragraph list; otherwise true for span 0 of a type 2 paragraph.
     */
    public static boolean isLastAtEnd(NoteCore note){
        NoteEditor selection = note.getSelection();
        if(selection.isModified()){
            return false;
        }
        if(!selection.isEmpty()){
            return false;
        }

        NoteEditor.TextPosition selectionEnd = selection.getSelectionEnd();
        List<KParagraph> paragraphs = note.getParagraphs();
        int paraIndex = selectionEnd.getParaIndex();
        if(paraIndex < 0 || paraIndex >= paragraphs.size()){
            return false;
        }
        KParagraph para = (KParagraph)paragraphs.get(paraIndex);

        boolean result = para.content.getType() == 2
                && selectionEnd.getSpanIndex() == 0;
        return result;
    }

    /**
     * Does not test isEmpty. Instead, the selection end and the cursor must share one type 1
     * paragraph, with the end at span 0 and the cursor at span 1, which covers exactly the first
     * span of that paragraph.
     */
    public static boolean isSelectionAtLastBoundary(NoteCore note){
        NoteEditor selection = note.getSelection();
        if(selection.isModified()){
            return false;
        }

        NoteEditor.TextPosition selectionEnd = selection.getSelectionEnd();
        int paraIndex = selectionEnd.getParaIndex();
        if(paraIndex < 0||paraIndex >= note.getParagraphs().size() ){
            return false;
        }

        if(paraIndex != selection.getCursor().getParaIndex()){
            return false;
        }
        KParagraph para = (KParagraph)note.getParagraphs().get(paraIndex);
        boolean result = para.content.getType() == 1
                && selectionEnd.getSpanIndex() == 0
                && selection.getCursor().getSpanIndex() == 1;

        return result;
    }

    /**
     * Starts a new thread on each call. Only images wider than 1280 are resized, to fit 1280x4096,
     * so a 1000x5000 image is left as it is. The attachment update at the end runs whether or not
     * a resize happened, and also after a caught IOException.
     */
    public final static void compressAsync(final String desfile){
        if(desfile == null){
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Rect bounds = ImageUtil.getImageBounds(desfile);
                if(bounds.width() > 1280 ){
                    try {
                        int maxWidth = 1280;
                        int maxHeight = 4096;
                        String newPath = File.createTempFile("temp", cn.norvavio.note.core.util.FileUtils.getExtension(desfile)).getAbsolutePath();
                        bounds = fitRect(maxWidth, maxHeight, bounds);
                        File newFile = ImageUtil.resizeImage(desfile, newPath, bounds, false,true,false,false);
                        if(newFile != null) {
                            File des = new File(desfile);
                            // The copy goes beside the original and then replaces it by rename, so
                            // a failed copy keeps the original.
                            File part = new File(desfile + ".part");
                            cn.norvavio.note.core.util.FileUtils.copyFile(newFile,part);
                            // When the rename fails, the part file is deleted and the original
                            // keeps its old content.
                            if (!part.renameTo(des)) {
                                cn.norvavio.note.core.util.FileUtils.deleteFile(part);
                            }
                            cn.norvavio.note.core.util.FileUtils.deleteFile(newFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The attachment name passed on is the stored file name run through
                // NoteFileLister.decodePath.
                NoteService2.updateAttachment2(NoteFileLister.decodePath(cn.norvavio.note.core.util.FileUtils.getFileName(desfile)), desfile,true);
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Runs only the attachment update for desfile on a new thread; a null argument returns without
     * starting one.
     */
    public final static void saveThumbnailAsync(final String desfile){
        if(desfile == null){
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                NoteService2.updateAttachment2(NoteFileLister.decodePath(cn.norvavio.note.core.util.FileUtils.getFileName(desfile)), desfile,true);
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }
    /**
     * Creates files/copy on demand in the same way as getThumbnailsDir and returns it as an
     * absolute path.
     */
    public static String getCopyDir(Context context) {
        File rootDir = getFilesRoot(context);
        rootDir = new File(rootDir,"copy");

        if (rootDir.exists() && rootDir.isFile()) {
            cn.norvavio.note.core.util.FileUtils.deleteFile(rootDir);
        }
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        return rootDir.getAbsolutePath();
    }

    /**
     * clearPendingFiles reads and resets this flag; setting it to false makes the next clear skip
     * its deletion once.
     */
    public static boolean cleanOnStart = true;
    public static long lastUpdateTime = 0l;
    /**
     * The destination folder for createSmallIcon, null until set.
     */
    public static String thumbnailRoot = null;
}
