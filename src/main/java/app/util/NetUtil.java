/*
 * Fetches a JSON list of IPs over HTTP(S), caches it in a static list, and sets process-wide HTTPS
 * defaults. openGet opens a GET connection and readStream drains it into a string. loadIpList then
 * parses the "ips" and optional "proxy_ips" values with IpParser and appends them to ipList.
 * getIpList triggers that load lazily and hands out copies. trustAllCerts replaces the default SSL
 * socket factory used by every later HttpsURLConnection.
 */
package app.util;

import cn.norvavio.util.json.JSONException;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NetUtil {
    /**
     * Shared cache, filled only by loadIpList and never cleared; read through getIpList.
     */
    private static List<String> ipList = new ArrayList<String>();

    private static InputStream openGet(URL url, HashMap<String, String> headers, int timeout) throws IOException {
        HttpURLConnection connection;
        String protocol = url.getProtocol().toLowerCase();
        // Both branches apply the same settings afterwards; the https cast only checks the
        // connection type.
        if (protocol.equals("https")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setDoInput(true);
        connection.setRequestMethod("GET");
        if (headers != null && !headers.isEmpty()) {
            Iterator<String> iter = headers.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = headers.get(key);
                connection.setRequestProperty(key, value);
            }
        }
        // The same timeout in milliseconds bounds both connecting and each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try {
            return connection.getInputStream();
        } catch (AssertionError e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * readLine drops line terminators, so "a\nb" comes back as "ab". A read error is printed, and
     * whatever was read so far is returned. Both the reader and the given stream are closed.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static List<String> getIpList() {
        // An empty cache triggers a fetch, so while fetches keep yielding nothing, every call
        // makes a new network request. Fetch errors are printed, and an empty list is returned.
        if (ipList.size() == 0) {
            try {
                loadIpList();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A copy is returned so callers cannot change the shared cache.
        List<String> ips = new ArrayList<String>();
        for (String ip : ipList) {
            ips.add(ip);
        }
        return ips;
    }


    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Delegates every check to the platform default verifier captured at class load, so it accepts
     * exactly the hostnames that verifier accepts.
     */
    public static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    public static void loadIpList() throws IOException {
        URL url = new URL("https://cdn.service.example/account/iplist.json");
        // A 15000 ms timeout applies; connection and HTTP errors propagate to the caller as
        // IOException.
        String json = readStream(openGet(url, null, 15000));
        if (FileUtil.isNullOrEmpty(json))
            return;

        try {
            JsonObjectWrapper jsn = new JsonObjectWrapper(json);
            // "proxy_ips" is read only inside this branch, so it is ignored when "ips" is absent.
            // Entries are appended, so calling this directly after a successful load adds them
            // again.
            if (jsn.has("ips")) {
                for (String ip : IpParser.parse(jsn.get("ips").toString())) {
                    ipList.add(ip);
                }
                if (jsn.has("proxy_ips")) {
                    for (String ip : IpParser.parse(jsn.get("proxy_ips").toString())) {
                        ipList.add(ip);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is printed, and ipList keeps whatever was appended before the error.
            e.printStackTrace();
        }
    }

    /**
     * Builds a TLS context from the default TrustManagerFactory initialised with a null KeyStore,
     * which uses the platform default trust store. Its factory is installed for all
     * HttpsURLConnections created afterwards. Any failure is printed and leaves the previous
     * default in place.
     */
    public static void trustAllCerts() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
