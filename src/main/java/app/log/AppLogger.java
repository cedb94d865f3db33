/*
 * Appends one timestamped line per access, error or exception to network_yyyyMMdd.log in
 * SdkConfig's log folder; AccountApi calls logError and logException. write is synchronized on the
 * single instance, so lines from different threads never interleave. Every failure to log is
 * dropped silently and never reaches the caller.
 */
package app.log;

import app.config.SdkConfig;

import cn.norvavio.util.http.ResponseProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Network log of the cloud calls: one file a day in the log folder that the service configures.
 */
public class AppLogger {
    private static final AppLogger sInstance = new AppLogger();

    public static AppLogger getInstance() {
        return sInstance;
    }

    public void logAccess(String url, String body) {
        write("ACCESS " + url + " " + body);
    }

    public void logError(String url, String sid, int code, String message, ResponseProxy response) {
        // The http field is the response's status code, or - when there is no response.
        write("ERROR " + url + " sid=" + sid + " code=" + code + " msg=" + message
                + " http=" + (response == null ? "-" : String.valueOf(response.code())));
    }

    public void logException(String url, String sid, Throwable e, ResponseProxy response) {
        write("EXCEPTION " + url + " sid=" + sid + " " + e
                + " http=" + (response == null ? "-" : String.valueOf(response.code())));
    }

    private synchronized void write(String line) {
        String folder = SdkConfig.getLogFolder();
        // Until SdkConfig.applyJson sets a folder, every line is discarded.
        if (folder == null || folder.isEmpty()) {
            return;
        }
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        Date now = new Date();
        // Day and time come from the same Date in the default time zone, so a line written just
        // before midnight lands in that day's file.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        // Opened in append mode, so each day's file keeps growing until SdkConfig.reset deletes
        // it.
        try (FileWriter writer = new FileWriter(new File(dir, "network_" + day + ".log"), true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException ignored) {
        }
    }
}
