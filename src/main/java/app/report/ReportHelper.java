/*
 * Turns upload outcomes and JSON parse errors into named report events via ReportBuilder. For
 * upload failures, a YunException is classified into a failType and a detail string. The
 * classification depends on StubStatus's connection state and the exception's boolean accessors.
 * Stack traces included in reports are capped at 300 characters.
 */
package app.report;

import cn.norvavio.yunkit.exception.YunException;
import cn.norvavio.yunkit.exception.YunResultException;

import net.jalvovia.HttpRequest;

import app.stub.StubStatus;

import app.util2.FormatUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportHelper {

    public static String errorCode(YunException e) {
        return e.c();
    }

    /**
     * The writer is closed in finally even if printing fails. Output longer than 300 characters is
     * cut to its first 300.
     */
    public static String stackTraceOf(Throwable throwable) {
        StringWriter stack = new StringWriter();
        PrintWriter writer = new PrintWriter(stack);
        String result;
        try {
            throwable.printStackTrace(writer);
            result = stack.toString();
        } finally {
            writer.close();
        }
        return result.length() > 300 ? result.substring(0, 300) : result;
    }

    public static void reportUploadSuccess(File file, String store, long startMs, boolean isContinue) {
        ReportBuilder builder = ReportBuilder.create("public_yunkit_upload_file_success");
        builder.withMd5(file);
        builder.withFileSize(file);
        builder.withStore(store);
        builder.withDuration(startMs);
        builder.withContinue(isContinue);
        builder.withProxy(HttpRequest.hasProxy());
        builder.withNetworkType();
        builder.send();
    }

    public static void reportUploadFailure(File file, String store, YunException e, String host, long startMs, boolean isContinue) {
        ReportBuilder builder = ReportBuilder.create("public_yunkit_upload_file_fail");
        builder.withMd5(file);
        builder.withFileSize(file);
        builder.withStore(store);
        builder.withDuration(startMs);
        builder.withContinue(isContinue);
        builder.withFailType(failTypeOf(e));
        builder.withDetail(detailOf(e));
        builder.withHost(host);
        // The code comes from e.a(), while failTypeOf may fall back to e.c() instead.
        builder.withCode(e.a());
        builder.withProxy(HttpRequest.hasProxy());
        builder.withNetworkType();
        builder.send();
    }

    /**
     * Reports a JSON parse failure, unless the text parses as a JSON array.
     */
    public static void reportJsonParseFailure(String json, int code, JSONException e) {
        try {
            // A successful parse as an array returns immediately without reporting. Only a second
            // parse failure falls through to the report.
            new JSONArray(json);
            return;
        } catch (JSONException innerException) {
            // ignore
        }

        ReportBuilder builder = ReportBuilder.create("public_yunkit_json_parse_fail");
        builder.withCode(code);
        // The raw, untruncated input text is sent as the detail.
        builder.withDetail(json);
        builder.send();
    }

    public static String detailOf(YunException e) {
        // A stack trace is returned for a result exception whose b() is empty. It is also returned
        // when connected and none of h, f, g, e or d is set. Otherwise the detail is empty.
        if (e instanceof YunResultException && FormatUtils.isEmpty(e.b())) {
            return stackTraceOf(e);
        } else if (StubStatus.getInstance().isConnected() &&
                !e.h() &&
                !e.f() &&
                !e.g() &&
                !e.e() &&
                !e.d()) {
            return stackTraceOf(e);
        } else {
            return "";
        }
    }

    public static String failTypeOf(YunException e) {
        String type;
        // A result exception with a non-empty b() returns that value. One with an empty b() skips
        // the checks below and falls through to errorCode.
        if (e instanceof YunResultException) {
            type = e.b();
            if (!FormatUtils.isEmpty(type)) {
                return type;
            }
        } else if (!StubStatus.getInstance().isConnected()) {
            return "offline";
        } else if (e.h()) {
            return "socket_timeout";
        } else if (e.f()) {
            return "connect_timeout";
        } else if (e.g()) {
            return "socket_exception";
        } else if (e.e()) {
            return "connect_exception";
        } else if (e.d()) {
            return "user_cancel";
        }
        return errorCode(e);
    }
}
