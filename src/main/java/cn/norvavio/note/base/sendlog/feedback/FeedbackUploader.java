/*
 * Builds and uploads a feedback archive on its own thread. In normal mode it writes an XML
 * description into a new private directory, copies attachments beside it, zips the directory to a
 * sibling .zip, deletes the directory and uploads the zip, deleting the zip only after a
 * successful upload. In cleanup mode it instead retries every leftover feedback zip in the app
 * data directory. In both modes the finish listener, if set, is called last, so the setters must
 * be called before start.
 */
package cn.norvavio.note.base.sendlog.feedback;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.report.MultipartUploader;
import cn.norvavio.note.base.report.ZipUtils;
import cn.norvavio.note.base.util.Environment2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedbackUploader extends Thread {

    private String body;
    private String contactNumber;
    private boolean cleanupMode = false;
    /**
     * When false, uploadFile returns false without sending, so new archives are kept on disk for a
     * later cleanup pass.
     */
    private boolean sendNow = true;
    private OnFinishListener finishListener;
    private Context context;
    private String feedbackType;
    private String dirName;
    private ArrayList<String> filePaths;
    private int typeCode;

    private static String fileNamePrefix = "feedback";

    // 单个附件超过20M时不发送
    private static long maxFileSize = 20971520;

    public FeedbackUploader(Context mContext) {
        context = mContext;
    }

    public FeedbackUploader(Context mContext,
                            String feedbackBody,
                            String feedbackContactNumber,
                            String feedbackType,
                            ArrayList<String> path,
                            int typcode) {
        context = mContext;
        body = feedbackBody;
        // A non-empty app key is appended on its own line; for example, body "crash" with key k
        // becomes "crash\n(k)".
        if (!TextUtils.isEmpty(AppBase.getInstance().getAppKey())) {
            body += "\n";
            body += "(" + AppBase.getInstance().getAppKey() + ")";
        }
        contactNumber = feedbackContactNumber;
        this.feedbackType = feedbackType;
        typeCode = typcode;
        filePaths = path;
    }


    private void deleteRecursively(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. Paths
        // that are neither a file nor a directory are ignored.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < files.length; i++)
                    deleteRecursively(files[i]);
                file.delete();
            }
        }
    }

    /**
     * 复制文件
     */
    private void copyFile(File from, File to, boolean override) {
        // A source that is missing, not a regular file or unreadable is skipped silently, and no
        // target file is written.
        if (!from.exists()) {
            return;
        }

        if (!from.isFile()) {
            return;
        }

        if (!from.canRead()) {
            return;
        }

        if (!to.getParentFile().exists()) {
            to.getParentFile().mkdirs();
        }

        if (to.exists() && override) {
            to.delete();
        }

        try {
            FileInputStream fosfrom = new FileInputStream(from);
            FileOutputStream fosto = new FileOutputStream(to);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获取文件大小
     */
    private static long getFileSize(File f) {
        // Uses available() on a new stream as the size. A missing file or a failure to open gives
        // 0, which always passes the size limit in copyAttachment.
        long size = 0;
        if (f.exists()) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(f);
                size = fis.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * 把xml, log 文件复制到一个Zip文件里
     */
    private String buildZipArchive() {
        // The XML step must run first because it sets dirName, which copyAttachment uses as its
        // target directory.
        String fullDirName = writeXmlToDir("xml");
        copyAttachments();

        String zipFileName = fullDirName + ".zip";
        boolean rlt = false;
        try {
            ZipUtils.zip(fullDirName, zipFileName);
            // The source directory is removed only after zipping succeeds. On IOException the
            // directory stays and null is returned, so nothing is uploaded.
            deleteRecursively(new File(fullDirName));
            rlt = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rlt ? zipFileName : null;
    }

    /**
     * 把图片或log文件复制到反馈目录
     */
    private String copyAttachment(String path) {
        // The limit 20971520 equals 20 × 1024 × 1024 bytes; a larger file is not copied and null
        // is returned.
        long size = getFileSize(new File(path));

        // 文件大于20M 的丢弃
        if (size > maxFileSize) {
            return null;
        }
        File dir = getDirectory(dirName);
        // Keeps the leading slash, so "/sdcard/a/log.txt" gives "/log.txt", which appends directly
        // to the directory path. The path needs at least one '/'.
        String filename = path.substring(path.lastIndexOf("/"), path.length());
        String target = dir.toString() + filename;
        copyFile(new File(path), new File(target), true);
        return dir.toString();
    }

    /**
     * 写xml文件到新建的目录，返回目录路径
     */
    private String writeXmlToDir(String logType) {
        File fileDir;
        // Context.getDir prefixes the name with "app_", so "feedback_123" becomes a directory such
        // as app_feedback_123 in the app data directory, and the later zip is its sibling
        // app_feedback_123.zip.
        dirName = createDirName();
        fileDir = getDirectory(dirName);

        if (fileDir == null) {
            return null;
        }

        File xmlFile = new File(fileDir, "feedback"
                + ".xml");

        String dirnamepath = null;

        try {
            FileOutputStream out = new FileOutputStream(xmlFile);
            FeedbackXmlBuilder xmlBuilder = new FeedbackXmlBuilder(context, feedbackType, typeCode);
            String xmlContent = xmlBuilder.toXml(body, contactNumber, "");
            out.write(xmlContent.getBytes());
            out.close();
            dirnamepath = fileDir.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dirnamepath;
    }

    /**
     * 把附件保存到目录
     */
    private void copyAttachments() {
        if (filePaths != null && filePaths.size() > 0) {
            for (int i = 0; i < filePaths.size(); i++) {
                if (filePaths.get(i) != null) {
                    String path = filePaths.get(i);
                    copyAttachment(path);
                }
            }
        }
    }

    /**
     * 创建对应的目录名
     */
    private String createDirName() {
        // The "feedback" prefix is what zipFileFilter matches later when collecting leftover
        // archives.
        return fileNamePrefix + "_"
                + SystemClock.uptimeMillis();
    }

    /**
     * 上传压缩文件到总后台
     *
     * @return 返回true代表上传成功
     */
    private boolean uploadFile(String filename) {
        if (!sendNow) {
            return false;
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("userfile", filename);
        String res = MultipartUploader.upload(getUploadUrl(), parameters);
        // Success is judged only by whether the response text contains the character "0". A false
        // result leaves the zip on disk.
        return res.contains("0");
    }

    private File getDirectory(String dir) {
        return context.getDir(dir, Context.MODE_PRIVATE);
    }

    private String getUploadUrl() {
        if (Environment2.isOverseas()) {
            return ServerConfig.reportServerEn + "/UserFeedback/Upload";
        } else {
            return ServerConfig.reportServer + "/UserFeedback/Upload";
        }
    }

    private void sendFeedback() {
        String zipFile = buildZipArchive();
        if (zipFile != null) {
            if (uploadFile(zipFile)) {
                deleteRecursively(new File(zipFile));
            }
        }
    }

    public FilenameFilter zipFileFilter(final String ext) {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name != null && name.endsWith(ext) && name.contains(fileNamePrefix);
            }
        };
    }

    /**
     * 发送之前保存下来的那些zip文件
     */
    public void cleanupOldFiles() {
        // getDir("temp") is used only to find its parent, the app data directory, where
        // buildZipArchive leaves its zips next to the app_ directories.
        File fileDir = getDirectory("temp");
        File tempDir = new File(fileDir.toString());
        tempDir = new File(tempDir.getPath()).getParentFile();
        File[] list = tempDir.listFiles(zipFileFilter(".zip"));
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File f = list[i];
            if (uploadFile(f.toString())) {
                deleteRecursively(f);
            }
        }

        list = tempDir.listFiles(zipFileFilter(".zip"));
        if (list == null) {
            return;
        }

        // After the retries, if more than 15 matching zips remain, all of them are deleted, not
        // just the extra ones.
        if (list.length > 15) {
            for (int i = 0; i < list.length; i++) {
                File f = list[i];
                deleteRecursively(f);
            }
        }
    }

    public void setFinishListener(OnFinishListener listener) {
        finishListener = listener;
    }

    public void setCleanupMode(boolean cleanup) {
        cleanupMode = cleanup;
    }

    public void setSendNow(boolean sendnow) {
        sendNow = sendnow;
    }

    @Override
    public synchronized void run() {
        if (!cleanupMode) {
            sendFeedback();
        } else {
            cleanupOldFiles();
        }

        // When the uploader is launched with start(), the listener runs on this uploader thread.
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    public interface OnFinishListener {
        public void onFinish();
    }
}
