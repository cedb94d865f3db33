/*
 * Records uncaught exceptions as stored crash records before the process dies. init installs the
 * singleton as the default handler. The constructor has already captured whatever handler was the
 * default when the singleton was first created. uncaughtException first persists the trace through
 * ExceptionDao, then passes the throwable to that previous handler, and finally kills the current
 * process.
 */
package com.velberia.support.stat.logic;

import com.velberia.support.stat.config.TimePicker;
import com.velberia.support.stat.logic.model.DateX;
import com.velberia.support.stat.logic.model.ExceptionRecord;
import com.velberia.support.stat.logic.model.dao.ExceptionDao;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * CrashHandler.
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * The trace's CRC32 value, as a decimal string, becomes the record key, so identical stack
     * traces produce the same key for addOrUpdate.
     */
    private String CRC32Hash(String sourceData) {
        CRC32 crc32 = new CRC32();
        crc32.update(sourceData.getBytes());
        return String.valueOf(crc32.getValue());
    }

    public static CrashHandler getInstance() {
        return InstanceHolder.sInstance;
    }

    private void handleException(Throwable ex) {
        if (ex == null) {
            return;
        }
        StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        final DateX dateX = TimePicker.getDateX();
        try {
            ex.printStackTrace(pw);
            String exceptionTrace = sw.toString();
            if (Utils.isEmpty(exceptionTrace)) {
                return;
            }
            ExceptionRecord record = new ExceptionRecord();
            record.mExceptionKey = CRC32Hash(exceptionTrace);
            // Newlines become <br> so the stack is stored as a single line of text.
            record.mExceptionStack = exceptionTrace.replaceAll("\n", "<br>");
            record.mExceptionFirstTime = TimePicker.getRegulateTime();
            record.mExceptionCurrentTime = TimePicker.getRegulateTime();
            // A fresh record starts with equal first and current times and a count of 1.
            record.mExceptionCount = 1;
            JSONObject ext = new JSONObject();
            ext.put("_event_index", AndroidUtils.getEventIndex());
            ext.put("_local_time", dateX.localTime);
            ext.put("_server_time", dateX.serverTime);
            record.mExceptionExtend = ext.toString();
            ExceptionDao.getInstance().addOrUpdate(record);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        } finally {
            // Closing both writers in finally runs on every path, including the early return for
            // an empty trace.
            try {
                sw.close();
            } catch (IOException e) {
                // ignore.
            }
            pw.close();
        }
    }

    public void init() {
        try {
            Thread.setDefaultUncaughtExceptionHandler(this);
        } catch (Exception e) {
            LogUtil.d(e.getMessage(), e);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        handleException(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, ex);
        } else {
            if (ex != null) {
                ex.printStackTrace();
            }
        }

        // Runs even after the previous handler returns, so the process does not continue after an
        // exception handled here.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static class InstanceHolder {
        private static CrashHandler sInstance = new CrashHandler();
    }
}
