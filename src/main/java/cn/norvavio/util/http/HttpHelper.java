/*
 * Static helpers over HttpURLConnection for multipart POST uploads, GET requests that return
 * either the open connection or the decoded body, streaming downloads to a local file, and
 * encoding the last path segment of a URL. upload opens and configures a POST connection and
 * writes the whole multipart body through uploadData, which writes the text fields first and then
 * the file parts streamed by copyFile; upload2 wraps it to return only the status code. get2 and
 * download build on get and disconnect in their finally blocks, while get and upload hand the live
 * connection to the caller. The wrapper methods rethrow IOException as RuntimeException.
 */
package cn.norvavio.util.http;

import app.skin.api.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public final class HttpHelper {
    private final static String LINE_END = "\r\n";
    private final static String TWO_HYPHENS = "--";
    /**
     * Delimits the multipart parts; it must equal the boundary named in the Content-Type header
     * that upload sets, and must not occur inside any field value or file content, or the server
     * will split the parts wrongly.
     */
    private static final String BOUNDARY = "----------ThIs_Is_tHe_bouNdaRY_$"; //$NON-NLS-1$

    /**
     * getResponseCode is the call that waits for the server's answer after uploadData has written
     * and closed the body. Any IOException, whether from connecting, a missing file or reading the
     * status, surfaces as RuntimeException, and the connection is disconnected either way.
     */
    public static int upload2(String url, HashMap<String, Object> paramsMap, HashMap<String, String> fileMap) {
        int responseCode = 0;
        HttpURLConnection connection = null;
        try {
            connection = upload(url, paramsMap, fileMap);
            responseCode = connection.getResponseCode();
            return responseCode;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static HttpURLConnection upload(String url, HashMap<String, Object> paramsMap, HashMap<String, String> fileMap)
            throws IOException {
        URL uri = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
        connection.setDoInput(true);
        // setDoOutput(true) must come before getOutputStream in uploadData; without it, obtaining
        // the output stream for the body fails.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST"); //$NON-NLS-1$
        connection.setRequestProperty("Charset", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        connection.setRequestProperty("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY); //$NON-NLS-1$ //$NON-NLS-2$
        // The body is fully written and its stream closed before this returns, so the caller only
        // reads the response and must disconnect the connection.
        uploadData(connection, paramsMap, fileMap);
        return connection;
    }

    /**
     * 上传文件和参数
     */
    private static void uploadData(HttpURLConnection connection, HashMap<String, Object> paramsMap, HashMap<String, String> fileMap)
            throws IOException {
        DataOutputStream ds = null;
        try {
            ds = new DataOutputStream(connection.getOutputStream());

            // write post string
            if (paramsMap != null && !paramsMap.isEmpty()) {
                Set<String> keySet = paramsMap.keySet();
                // HashMap iteration order is unspecified, so parts may not be sent in insertion
                // order. Each entry becomes a boundary line, a Content-Disposition header, a blank
                // line, then value.toString() and CRLF; a null value throws NullPointerException
                // at toString and ends the upload.
                for (String key : keySet) {
                    Object value = paramsMap.get(key);
                    // The name line and the value are written as UTF-8 bytes.
                    ds.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                    ds.write(("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END).getBytes("UTF-8"));
                    ds.writeBytes(LINE_END);
                    ds.write((value.toString() + LINE_END).getBytes("UTF-8"));
                }
            }

            // write post file
            if (fileMap != null && !fileMap.isEmpty()) {
                Set<String> keySet = fileMap.keySet();
                for (String key : keySet) {
                    String value = fileMap.get(key);
                    ds.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                    // Unlike the text fields, this header goes through writeBytes, which keeps
                    // only the low eight bits of each char. The filename sent equals the form key,
                    // not the local file path.
                    ds.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + key + "\"" + LINE_END);
                    ds.writeBytes(LINE_END);
                    // The map value is a local file path whose bytes are streamed in; a missing
                    // file throws FileNotFoundException, an IOException, partway through the body.
                    copyFile(ds, value);
                    ds.writeBytes(LINE_END);
                }
            }
            // write end bounder
            ds.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

            ds.flush();
        } finally {
            if (ds != null) {
                try {
                    // Closing the DataOutputStream also closes the connection's output stream,
                    // which ends the request body.
                    ds.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 把一个文件写入到DataOutputStream中
     *
     * @param ds  写入文件的流
     * @param src 文件的绝对路径
     */
    private static void copyFile(final DataOutputStream ds, final String src) throws IOException {
        FileInputStream FIS = null;
        try {
            FIS = new FileInputStream(src);
            // Copies in 4096-byte chunks and writes only len bytes of each read, since the final
            // read is usually partial.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = FIS.read(buffer)) != -1) {
                ds.write(buffer, 0, len);
            }

        } finally {
            if (FIS != null) {
                try {
                    FIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * HttpUrlConnection 方式请求链接, 需要自己关掉connection.disconnect
     */
    public static HttpURLConnection get(String url) throws IOException {
        URL uri = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Connection", "Keep-Alive");
        // connect() sends the request immediately; the status is not checked here, so callers must
        // handle error responses themselves.
        connection.connect();
        return connection;
    }

    /**
     * HttpUrlConnection 方式请求链接, 自己返回结果
     */
    public static String get2(String url) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = get(url);
            // For HttpURLConnection a status of 400 or above makes getInputStream throw
            // IOException, which becomes a RuntimeException below.
            input = connection.getInputStream();
            if (input == null) {
                throw new RuntimeException("Code:" + connection.getResponseCode() + " Msg:" + connection.getResponseMessage());
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return readFromHttpStream(input);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * available() only estimates the bytes that can be read without blocking, so it only sizes the
     * buffer: reading runs to the end of the stream, and the bytes are decoded once, so no
     * multi-byte UTF-8 character is split. The caller owns the stream and must close it.
     */
    public static String readFromHttpStream(InputStream stream) throws IOException {
        int size = stream.available();
        // Example: available() returning 0 gives a 4096-byte buffer and 300 gives a 300-byte
        // buffer; either way the loop keeps reading until -1.
        byte[] buf = new byte[size > 0 ? size : 1024 * 4];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int length;
        while ((length = stream.read(buf)) != -1) {
            bos.write(buf, 0, length);
        }
        return bos.toString("utf-8");
    }

    /**
     * Uses a plain URLConnection with no status check, so whatever getInputStream yields is
     * written to localUrl. Only a malformed URL stays a checked exception; every I/O failure
     * becomes RuntimeException.
     */
    public static void downloadNet(String netUrl, String localUrl) throws MalformedURLException {
        URL url = new URL(netUrl);
        InputStream inputStream = null;
        FileOutputStream FIS = null;
        try {
            URLConnection urlConnection = url.openConnection();
            inputStream = urlConnection.getInputStream();
            // FileOutputStream creates the target or truncates an existing one; if the transfer
            // fails partway, the partial file stays on disk.
            FIS = new FileOutputStream(localUrl);
            byte[] buffer = new byte[1204];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                FIS.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (FIS != null) {
                try {
                    FIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void download(String url, String localUrl, ProgressListener progressListener) {
        HttpURLConnection connect = null;
        InputStream inputStream = null;
        FileOutputStream FIS = null;
        try {
            connect = get(url);
            // Only 200 is accepted: any other status, other 2xx codes included, throws
            // RuntimeException carrying the code, message and target path before the file is
            // opened.
            if (connect.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connect.getInputStream();

                if (inputStream == null) {
                    throw new RuntimeException("Code:" + connect.getResponseCode() + " Msg:" + connect.getResponseMessage()
                            + " path:" + localUrl);
                }
                FIS = new FileOutputStream(localUrl);
                // size is the content length from the response header, or -1 when it is unknown.
                int size = connect.getContentLength();
                byte[] buffer = new byte[1024 * 4];
                long currentLength = 0;
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    FIS.write(buffer, 0, len);
                    currentLength += len;
                    // Called after every chunk with the running total and the header length.
                    // Example: a 10000-byte body whose reads fill the buffer reports 4096/10000,
                    // 8192/10000 and then 10000/10000; with size -1 the listener must cope with an
                    // unknown total.
                    progressListener.onProgress(currentLength, size);
                }
            } else {
                throw new RuntimeException("Code:" + connect.getResponseCode() + " Msg:" + connect.getResponseMessage()
                        + " path:" + localUrl);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (FIS != null) {
                    FIS.close();
                }
            } catch (IOException e) {
            }
            if (connect != null) {
                connect.disconnect();
            }
        }
    }

    public static String encodeURL(String originURL) {
        int length = originURL.length();
        boolean isAllASCII = true;
        for (int i = 0; i < length; i++) {
            if (originURL.charAt(i) > 0xff) {
                isAllASCII = false;
                break;
            }
        }
        if (isAllASCII) {
            return originURL;
        }

        // Without a slash there is no last segment to isolate, so the string is returned as is,
        // even with such chars in it.
        int lastPos = originURL.lastIndexOf("/");
        if (lastPos == -1) {
            return originURL;
        }

        String base = originURL.substring(0, lastPos + 1);
        try {
            String encoded = URLEncoder.encode(originURL.substring(lastPos + 1), "utf-8");
            return base + encoded;
        } catch (UnsupportedEncodingException e) {
            return originURL;
        }
    }
}
