/*
 * Cleans a report directory and uploads its reports, driven by intents handled one at a time on
 * the IntentService worker thread. onHandleIntent reads the directory and flags, optionally evicts
 * space and writes a pending report, then prunes stale or orphaned files and uploads each json
 * file together with its same-named sibling files through a DefaultReportUploader. Uploaded groups
 * are deleted and reported as upload_success issues, and the directory is rescanned until no json
 * files remain or an upload fails. The handling flag and lastUploadTime persist across intents, to
 * drop overlapping runs and to throttle check uploads.
 */
package cn.norvavio.apm.common.file;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import apmbase.ApmLog;
import apmbase.ReportFileTypes;
import apmbase.ReportFiles;

import apmissue.IssueReporter;

import cn.norvavio.apm.common.core.ApmCore;
import cn.norvavio.apm.common.core.report.Issue;
import cn.syvofen.support.base.utils.KNetwork;

import fileutil.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @desc 清理并上报报告文件的系统服务
 */
public class ReportFileUploadService extends IntentService {

    private ReportUploader uploader;
    /**
     * Set while uploadReportFiles is working; while true, each incoming intent is dropped at once.
     */
    private boolean handling = false;
    /**
     * End time of the last check-upload pass; starting at 0 lets the first check upload through.
     */
    private final AtomicLong lastUploadTime = new AtomicLong(0);

    public ReportFileUploadService() {
        super("ReportFileUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uploader = new DefaultReportUploader(getBaseContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApmLog.i("KApmCommon", "ReportFileUploadService..........onHandleIntent");
        if (handling) {
            return;
        } else {
            if (intent == null) {
                return;
            }
            String reportFileDir = intent.getStringExtra("REPORT_PATH");
            ApmLog.i("KApmCommon", "ReportFileUploadService.........." + reportFileDir);
            if (TextUtils.isEmpty(reportFileDir)) {
                ApmLog.i("KApmCommon", "ReportFileUploadService.....REPORT_PATH==null");
                return;
            }

            File rootFile = new File(reportFileDir);
            if (!rootFile.exists()) {
                return;
            }

            // Eviction runs before the NO_UPLOAD test, so an intent with both flags still frees
            // space and writes its pending data, then returns without uploading.
            boolean isEvict = intent.getBooleanExtra("IS_EVICT", false);
            boolean success = true;
            if (isEvict) {
                success = handleSpaceNotEnough(intent, reportFileDir);
            }
            boolean noUpload = intent.getBooleanExtra("NO_UPLOAD", false);
            if (noUpload) {
                ApmLog.i("KApmCommon", "ReportFileUploadService.....no upload just return");
                return;
            }
            // A failed eviction, or one refused for empty data or log extras, stops the run before
            // any cleanup or upload.
            if (!success) {
                return;
            }
            boolean checkUpload = intent.getBooleanExtra("CHECK_UPLOAD", false);
            long now = System.currentTimeMillis();
            // With the last pass at 10,000 ms and now at 13,000 ms, the 3,000 ms gap is under
            // 5,000 and the intent is ignored; intents without CHECK_UPLOAD are not throttled.
            if (checkUpload ) {
                long last = lastUploadTime.get();
                if (now - last < 5000L) {
                    return;
                }
            }
            deleteExpiredFiles(reportFileDir);
            uploadReportFiles(rootFile, checkUpload);
        }
    }

    /**
     * @param reportDir 上报文件夹
     * @desc 删除过期文件
     */
    private synchronized void deleteExpiredFiles(String reportDir) {
        if (TextUtils.isEmpty(reportDir)) {
            return;
        }

        try {
            // A negative day count moves the calendar back, so this is the moment 30 days ago;
            // files last modified before it are removed.
            Date dateByDay = getDateBeforeDays(-30);
            long dateByday = dateByDay.getTime();
            ApmLog.d("KApmCommon", "deleteOldFile dateByday " + dateByday);
            File rootFile = new File(reportDir);
            if (rootFile.exists()) {
                List<File> files = FileHelper.listAllFiles(rootFile);
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    if (file != null) {
                        long lastModified = file.lastModified();
                        if (lastModified < dateByday) {//删除超过时间的报告
                            file.delete();
                            ApmLog.d("KApmCommon", "delete expired file " + file.getName());
                        } else {//无效文件直接删除
                            String filePath = file.getName();
                            String[] split = filePath.split("\\.");
                            if (split.length < 1) {
                                file.delete();
                                ApmLog.d("KApmCommon", "delete report file that without a dot" + file.getName());
                                continue;
                            }
                            // The suffix is the text after the last dot, e.g. "x.ext" gives "ext".
                            String suffix = split[split.length - 1];
                            // A file whose suffix is a key of ReportFileTypes.typeMap is kept only
                            // if a json file with the same base name sits beside it, since uploads
                            // start from the json file.
                            if (ReportFileTypes.typeMap.containsKey(suffix)) {
                                File jsonFile = getFileWithSuffix(file, "json");
                                if (!jsonFile.exists()) {
                                    file.delete();
                                    ApmLog.d("KApmCommon", "delete report file that not have jsonFile " + file.getName());
                                    continue;
                                }
                            } else if (!filePath.endsWith("json")) {
                                file.delete();
                                ApmLog.d("KApmCommon", "delete temp file " + file.getName());
                                continue;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ApmLog.e("KApmCommon", e.getMessage());
        }
    }

    private static Date getDateBeforeDays(int dayNum) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dayNum);
        return calendar.getTime();
    }

    /**
     * Builds the path of the sibling that shares the file's base name but has the given suffix;
     * that file may not exist.
     */
    private File getFileWithSuffix(File file, String suffix) {
        String dir = file.getParent();
        String fileNoExtName = FileHelper.getNameWithoutExtension(file.getAbsolutePath());
        String jsonFilePath = dir + File.separator + fileNoExtName + "." + suffix;
        return new File(jsonFilePath);
    }

    // 同名不同后缀的文件
    private List<File> findRelatedFiles(File file) {
        int capacity = ReportFileTypes.typeMap.size();
        List<File> list = new ArrayList<>(capacity);
        for (String suffix : ReportFileTypes.typeMap.keySet()) {
            File relatedFile = new File(file.getParent() + File.separator + FileHelper.getNameWithoutExtension(file.getAbsolutePath()) + "." + suffix);
            if (relatedFile.exists()) {
                list.add(relatedFile);
            }
        }
        return list;
    }

    /**
     * @param reportFileDir 文件目录
     * @desc 上报单个目录文件
     */
    private void uploadReportFiles(File reportFileDir, boolean checkUpload) {
        // Marks the service busy so intents arriving during this pass and its rescans are dropped
        // in onHandleIntent.
        handling = true;
        //json文件列表
        File[] jsonFiles = ReportFiles.listJsonFiles(reportFileDir);
        if (jsonFiles != null && jsonFiles.length > 0) {
            boolean isAvailable = KNetwork.isNetworkAvailable(getBaseContext());
            // Without a network nothing is uploaded and the files stay for a later intent.
            if (!isAvailable) {
                handling = false;
                ApmLog.d("KApmCommon", "handleReportFileDir,but network is not available");
                return;
            }
            ApmCore apmCore = ApmCore.getInstance();
            if (apmCore == null) {
                return;
            }
            IssueReporter issueReporter = apmCore.getIssueReporter();
            if (issueReporter == null) {
                return;
            }
            boolean hasUploadFileFail = false;
            for (File jsonFile : jsonFiles) {
                int issueType = ReportFiles.getIssueType(jsonFile.getName());
                //收集要上报的文件
                List<File> files = collectUploadFiles(jsonFile);
                //避免出现只有json而没有report文件的情况，不上报
                if (files.size() == 1) {
                    // collectUploadFiles puts the json file first, so a size of one means no
                    // report sibling exists; the json file is deleted without uploading.
                    files.get(0).delete();
                    ApmLog.d("KApmCommon", "have only jsonFile,ignore and delete it ");
                    continue;
                }
                // The json file and its siblings go up as one group; on success all are deleted
                // and one upload_success issue of the type read from the json name is reported, on
                // failure they are kept and the failure noted.
                boolean uploadSuccess = uploader.upload(files);
                if (uploadSuccess) {
                    ApmLog.i("KApmCommon", "uploadFile==true..........");
                    for (File f : files) {
                        boolean deleteResult = f.delete();
                        ApmLog.i("KApmCommon", "deleteFiles---success:" + deleteResult);
                    }
                    Issue issue = new Issue(issueType, Issue.IssueDealStatus.upload_success);
                    issueReporter.report(issue);
                } else {
                    ApmLog.i("KApmCommon", "uploadFile==false..........");
                    hasUploadFileFail = true;
                }
            }
            // Recorded whether or not uploads succeeded, so the 5,000 ms throttle counts from the
            // end of the last check pass.
            if (checkUpload) {
                lastUploadTime.set(System.currentTimeMillis());
            }
            if (hasUploadFileFail) {
                handling = false;
                ApmLog.i("KApmCommon", "hasUploadFileFail==true..........");
            } else {
                // After a pass with no failure the directory is listed again to catch json files
                // written meanwhile; this repeats until a listing finds none or a pass has a
                // failure.
                uploadReportFiles(reportFileDir, checkUpload);
            }
            return;
        }
        handling = false;
        ApmLog.i("KApmCommon", "isHandleReportFileDir==false.. no json file find ");
    }

    //处理上报的data和log的
    private boolean handleSpaceNotEnough(Intent intent, String logPath) {
        // Both extras must be non-empty; otherwise false is returned, which makes onHandleIntent
        // skip the upload.
        String reportData = intent.getStringExtra("KEY_DATA");
        String reportLog = intent.getStringExtra("KEY_LOG");
        if (!TextUtils.isEmpty(reportData) && !TextUtils.isEmpty(reportLog)) {
            // A missing type defaults to 5 and a missing size to 0; the type picks the writer from
            // GroupAdapter.
            int issueType = intent.getIntExtra("KEY_ISSUE_TYPE", 5);
            long needSize = intent.getLongExtra("KEY_NEED_SIZE", 0);
            ApmLog.d("KApmCommon", "handleSpaceNotEnough issueType = " + issueType + " needSize = " + needSize);
            boolean evictSuccess = SpaceEvictor.evict(logPath, needSize);
            // Data and log are written only after space was freed; a null writer drops them but
            // the eviction result is still returned.
            if (evictSuccess) {
                ReportFileWriter reportFileWriter = GroupAdapter.getInstance().getWriter(issueType);
                ApmLog.i("KApmCommon", "evictSuccess reportFileWriter = " + reportFileWriter);
                if (reportFileWriter != null) {
                    reportFileWriter.writeData(reportData);
                    reportFileWriter.writeLog(reportLog);
                }
            }
            return evictSuccess;
        } else {
            ApmLog.d("KApmCommon", "handleSpaceNotEnough,but data or log is empty,ignore");
            return false;
        }
    }

    private List<File> collectUploadFiles(File jsonFile) {
        List<File> files = new ArrayList<>();
        ApmLog.i("KApmCommon", "jsonFile:" + jsonFile.getAbsolutePath());
        files.add(jsonFile);
        List<File> relatedFiles = findRelatedFiles(jsonFile);
        if (!relatedFiles.isEmpty()) {
            files.addAll(relatedFiles);
        }
        return files;
    }

}
