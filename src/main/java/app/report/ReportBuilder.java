/*
 * Collects string parameters for one named analytics event through chained with* calls. send()
 * then wraps the parameters in a ReportEvent and hands it to the shared EventReporter. Parameters
 * live in a HashMap, so calling a with* method twice for the same key keeps only the last value.
 */
package app.report;

import app.stub.StubStatus;

import app.util2.HashUtils;

import java.io.File;
import java.util.HashMap;

public class ReportBuilder {

    private String eventName;
    private HashMap<String, String> params = new HashMap<>();

    private ReportBuilder(String eventName) {
        this.eventName = eventName;
    }

    private static long elapsedSince(long time) {
        return System.currentTimeMillis() - time;
    }

    public static ReportBuilder create(String eventName) {
        return new ReportBuilder(eventName);
    }

    public ReportBuilder withNetworkType() {
        // When connected this records StubStatus's mode, otherwise the literal "NONE".
        params.put("networkType", StubStatus.getInstance().isConnected() ? StubStatus.getInstance().getMode() : "NONE");
        return this;
    }

    public ReportBuilder withCode(int code) {
        params.put("code", Integer.toString(code));
        return this;
    }

    public ReportBuilder withDuration(long startMs) {
        // The value is the elapsed time since startMs. For example, a start of 1000 and a current
        // time of 1500 gives "500".
        params.put("duration", Long.toString(elapsedSince(startMs)));
        return this;
    }

    public ReportBuilder withFileSize(File file) {
        // A null file adds no fileSize entry.
        if (file != null) {
            params.put("fileSize", Long.toString(file.length()));
        }
        return this;
    }

    public ReportBuilder withDetail(String detail) {
        params.put("detail", detail);
        return this;
    }

    public ReportBuilder withContinue(boolean continuable) {
        params.put("isContinue", continuable ? "1" : "0");
        return this;
    }

    public ReportBuilder withMd5(File file) {
        if (file != null) {
            // The file's absolute path string is what gets passed to HashUtils.md5.
            String md5 = HashUtils.md5(file.getAbsolutePath());
            params.put("md5", md5);
        }
        return this;
    }

    public ReportBuilder withFailType(String failType) {
        params.put("failType", failType);
        return this;
    }

    public ReportBuilder withProxy(boolean useProxy) {
        params.put("proxy", useProxy ? "1" : "0");
        return this;
    }

    public void send() {
        // With no parameters, the name-only ReportEvent constructor is used.
        if (params.size() == 0) {
            EventReporter.getInstance().report(new ReportEvent(eventName));
        } else {
            EventReporter.getInstance().report(new ReportEvent(eventName, params));
        }
    }

    public ReportBuilder withHost(String host) {
        params.put("host", host);
        return this;
    }

    public ReportBuilder withStore(String store) {
        params.put("store", store);
        return this;
    }
}
