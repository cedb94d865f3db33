/*
 * Runs on its own thread in one of two modes: building and uploading a new crash report, or
 * retrying the report zips left on disk. A new report from CrashReportBuilder is written as
 * crashlog.xml into a fresh app-private directory. That directory is zipped to a sibling .zip and
 * then removed. The zip is posted as a multipart upload and deleted only after a successful
 * upload. When either mode returns, the finish listener is called.
 */
package cn.norvavio.note.base.sendlog.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.report.CrashReportBuilder;
import cn.norvavio.note.base.report.DeviceInfo;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.report.MultipartUploader;
import cn.norvavio.note.base.report.ZipUtils;
import cn.norvavio.note.base.util.Environment2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CrashLogSender extends Thread {
	private Context context;
	private String dirName;
	private OnFinishListener listener;
	private String stackTrace;
	private String crashFrom;
	private String saveInfo;
	private boolean shouldUpload = true;
	private static String FILE_PREFIX = "crash";
	private boolean resendMode = false;
	/**
	 * Reports above 5 MiB are uploaded only on Wi-Fi.
	 */
	private static long MAX_SIZE = 5 * 1024 * 1024;

	public CrashLogSender(Context context) {
		this.context = context;
		stackTrace = null;
		crashFrom = null;
	}

	public CrashLogSender(Context context, String stack, String from,
			String info) {
		this.context = context;
		stackTrace = stack;
		crashFrom = from;
		saveInfo = info;
	}

	/**
	 * Deletes children before their directory, and treats a null listing as empty.
	 */
	private void deleteRecursively(File f) {
		if (f.isFile()) {
			f.delete();
			return;
		}
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files == null || files.length == 0) {
				f.delete();
			} else {
				for (int i = 0; i < files.length; i++) {
					deleteRecursively(files[i]);
				}
				f.delete();
			}
		}
	}

	private String zipCrashLog() {
		String dirPath = writeCrashLog();
		if (dirPath != null) {
			// The zip sits next to the source directory, which is why resendCachedLogs searches
			// the parent of the app directories.
			String filePath = dirPath + ".zip";
			try {
				ZipUtils.zip(dirPath, filePath);
				deleteRecursively(new File(dirPath));
				return filePath;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private boolean upload(String filePath) {
		Map<String, String> fileMap = new HashMap<String, String>();
		String userFile = "userfile";
		fileMap.put(userFile, filePath);
		LogUtil2.warn("Upload", filePath);
		String result = MultipartUploader.upload(getUploadUrl(), fileMap);
		LogUtil2.warn("Upload", result);
		// Success is judged only by whether the response text contains the character 0.
		return result.contains("0");
	}

	private File getDirectory(String name) {
		// getDir creates the directory if it does not exist.
		File rootDir = context.getDir(name, Context.MODE_PRIVATE);
		return rootDir;
	}

	private String writeCrashLog() {
		dirName = createDirName();

		File dir = getDirectory(dirName);
		if (dir != null) {
			File file = new File(dir, "crashlog.xml");
			try {
				FileOutputStream fos = new FileOutputStream(file);
				CrashReportBuilder builder = new CrashReportBuilder(context);
				String crashLog = builder.generateReport(stackTrace, crashFrom,
						saveInfo);
				fos.write(crashLog.getBytes());
				fos.close();
				return dir.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private String createDirName() {
		long time = SystemClock.uptimeMillis();
		// Names take the form crash_ followed by the uptime in milliseconds, which lets
		// suffixFilter recognize the zips.
		return FILE_PREFIX + "_" + time;
	}

	private boolean canUpload() {
		DeviceInfo info = new DeviceInfo();
		int type = info.getNetworkType(context);
		return (type == ConnectivityManager.TYPE_WIFI);
	}

	private String getUploadUrl() {
		if (Environment2.isTestEnvironment()) {
			return ServerConfig.reportServerTest + "/UserCrash/Upload";
		} else {
			return ServerConfig.reportServer + "/UserCrash/Upload";
		}
	}

	private void sendCrash() {
		String path = zipCrashLog();
		if (shouldUpload && path != null) {
			long size = new File(path).length();
			long max = MAX_SIZE;
			// A large report on a network other than Wi-Fi is kept rather than uploaded, and is
			// left for a later resend.
			if (size > max && !canUpload()) {
				return;
			}
			if (upload(path)) {
				deleteRecursively(new File(path));
			}
		}
	}

	public FilenameFilter suffixFilter(final String sub) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename != null && filename.endsWith(sub)
						&& filename.contains(FILE_PREFIX)) {
					return true;
				}
				return false;
			}
		};
	}

	public void resendCachedLogs() {
		if (!canUpload())
			return;
		// The temp directory is requested only to locate the parent folder that holds all getDir
		// directories and the crash zips beside them.
		File dir = getDirectory("temp");
		File file = new File(dir.getPath());
		file = file.getParentFile();
		FilenameFilter filter = suffixFilter(".zip");
		File[] files = file.listFiles(filter);
		if (files == null)
			return;
		for (int i = 0; i < files.length; ++i) {
			String path = files[i].toString();
			if (upload(path)) {
				deleteRecursively(files[i]);
			}
		}

		// If more than 15 zips remain after the retries, all of them are deleted; e.g. 16 failed
		// uploads clear the whole backlog.
		files = file.listFiles(filter);
		if (files == null)
			return;
		if (files.length > 15) {
			for (int i = 0; i < files.length; ++i) {
				deleteRecursively(files[i]);
			}
		}
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	public void setResendMode(boolean mode) {
		resendMode = mode;
	}

	@Override
	public void run() {
		if (!resendMode) {
			sendCrash();
		} else {
			resendCachedLogs();
		}
		// Called whether or not anything was written or uploaded, on this sender thread.
		if (listener != null) {
			listener.onFinish();
		}
	}

	public interface OnFinishListener {
		void onFinish();
	}
}
