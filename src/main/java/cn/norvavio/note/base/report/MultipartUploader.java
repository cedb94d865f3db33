/*
 * Sends local files to a server in one multipart/form-data POST and returns the response body.
 * upload opens the connection and writes one part per map entry: a boundary line, a
 * Content-Disposition with field and file name, then the file bytes copied from disk. The final
 * boundary closes the body before the answer is read. Any exception or an error status becomes an
 * empty string, and the connection is always disconnected.
 */
package cn.norvavio.note.base.report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads files as one multipart/form-data POST: each map entry is a form field name and the path
 * of the file sent under it.
 */
public class MultipartUploader {
    /**
     * The same marker separates every part; it must not occur inside an uploaded file, or the
     * server would split the part there.
     */
    private static final String BOUNDARY = "----NoteReportBoundary7d9a3c";

    private MultipartUploader() {
    }

    /**
     * Returns the server's answer, or an empty string when the upload failed.
     */
    public static String upload(String url, Map<String, String> files) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read; a timeout throws and ends as an empty string.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> entry : files.entrySet()) {
                File file = new File(entry.getValue());
                out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
                out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                        + file.getName() + "\"\r\n").getBytes("UTF-8"));
                out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));
                // The finally closes each file even when the copy fails midway; the exception then
                // ends the whole upload.
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing boundary carries two trailing dashes, marking the end of the body.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();

            // Status 400 and above comes through the error stream, which is still read fully
            // before the method returns empty.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return conn.getResponseCode() < 400 ? body.toString("UTF-8") : "";
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
