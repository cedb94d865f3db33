/*
 * Performs plain HTTP or HTTPS GET requests and reads the response body into a string.
 * openConnection builds a connection with the caller's headers and fixed 15-second timeouts,
 * openGetStream issues the GET, and readLines drains and closes the stream. fetchText passes read
 * failures on to its caller, while readStream prints them and returns whatever it managed to read.
 */
package cn.norvavio.note.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {


    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try {
            // Lines are joined without separators, so "a\nb" comes back as "ab". On an IOException
            // the partial text gathered so far is still returned.
            readLines(is, sb);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /** Appends the lines to sb; a read error is thrown, and the stream is closed in every case. */
    private static void readLines(InputStream is, StringBuilder sb) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static HttpURLConnection openConnection(String urlString, HashMap<String, String> headers) throws IOException {
        final URL url = new URL(urlString);
        HttpURLConnection con = null;
        if (url.getProtocol().toLowerCase().equals("https")) {
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            con = https;
        } else {
            con = (HttpURLConnection) url.openConnection();
        }
        if (headers != null) {
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.get(key));
            }
        }
        con.setDoInput(true);
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        return con;
    }

    public static InputStream openGetStream(String url, HashMap<String, String> headers) throws IOException {
        HttpURLConnection con = openConnection(url, headers);
        con.setRequestMethod("GET");
        // The caller owns the returned stream and must close it. getInputStream is where the
        // request is actually sent, and where HTTP error statuses surface as an IOException.
        return con.getInputStream();
    }

    public static String fetchText(String url, HashMap<String, String> headers)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        readLines(openGetStream(url, headers), sb);
        return sb.toString();
    }
}
