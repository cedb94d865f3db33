/*
 * HTTP helpers for joining strings with a separator, taking the host from a URL, and reading a
 * response entity into bytes or text. They also add a User-Agent header built from client and
 * version info, and close streams quietly. toBytes underlies entityToString and rethrows any
 * failure unchecked through sneakyThrow.
 */
package app.util2;

import app.account.AccountConfig;
import app.account.ClientInfo;
import app.account.VersionInfo;

import net.jalvovia.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;

public class HttpUtils {

    public static String join(char sep, String... args) {
        if (args == null) {
            return "";
        }

        // Every value is followed by the separator, and the last separator is removed afterwards.
        // So join(',', "a", "b") builds "a,b," and returns "a,b". No arguments give an empty
        // string.
        StringBuilder builder = new StringBuilder();
        for (String val : args) {
            builder.append(val);
            builder.append(sep);
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    public static String getHost2(String url) {
        String host = "";
        // Null, empty or malformed input gives an empty string.
        if (url != null && !url.isEmpty()) {
            try {
                URL host_url = new URL(url);
                host = host_url.getHost();
            } catch (MalformedURLException e) {
            }
        }
        return host;
    }

    public static String entityToString(HttpEntity entity, String charset) throws UnsupportedEncodingException {
        if (entity == null) {
            return "";
        }
        byte[] result = toBytes(entity);
        return new String(result, charset);
    }

    public static void addUserAgent(HttpRequest request) {
        ClientInfo info = AccountConfig.getInstance().getClientInfo();
        request.addHeader("User-Agent", "qing/" + VersionInfo.getVersion() + " (" + info.getOsVersion() + ";U;" + info.getLanguage2() + ") Version/" + info.getDeviceId() + " App/" + info.getProductId());
    }
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
    public static byte[] toBytes(HttpEntity entity) {
        byte[] result;
        int size;
        ByteArrayOutputStream byteArrayBuffer;
        InputStream instream = null;
        try {
            // A positive content length presizes the buffer. Zero, or a negative length meaning
            // unknown, falls back to the default capacity.
            size = (int) entity.getContentLength();
            if (size > 0) {
                byteArrayBuffer = new ByteArrayOutputStream(size);
            } else {
                byteArrayBuffer = new ByteArrayOutputStream();
            }
            try {
                instream = entity.getContent();
                if (instream == null) {
                    throw new IOException("can not get entity content.");
                }
                byte[] buffer = new byte[1024];
                int count;
                while ((count = instream.read(buffer)) != -1) {
                    byteArrayBuffer.write(buffer, 0, count);
                }
                result = byteArrayBuffer.toByteArray();
                return result;
            } finally {
                try {
                    // Runs on success and on failure, so the entity is consumed and both streams
                    // are closed before the result returns or the error propagates.
                    entity.consumeContent();
                } catch (IOException ignore) {
                }

                HttpUtils.closeQuietly(instream);
                HttpUtils.closeQuietly(byteArrayBuffer);
            }
        } catch (Throwable th) {
            // Any throwable, including a checked IOException, leaves unchanged even though toBytes
            // declares no exceptions.
            throw sneakyThrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type is never produced; it only lets callers write throw before
        // the call.
        throw (T) thrown;
    }
}
