/*
 * Maps note and object keys to storage keys under the prefix carried by the current credentials,
 * and moves files to and from storage through the shared S3Uploader and S3Downloader instances.
 * Key resolution and transfers call ensureReady first, so a cached client is used while it is
 * fresh and new credentials are fetched through NoteApi otherwise. Upload and download each retry
 * exactly once after an AmazonClientException, reloading credentials before the second try.
 */
package note.storage;

import app.note.api.ApiResponse;
import app.core.note.api.model.FileKeyMapping;
import app.util.Md5Util;

import cn.norvavio.util.http.ResponseFailException;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class NoteFiles {

    /**
     * The key is built from fileName alone. Its last path segment is placed under the uploader's
     * prefix, unless fileName already starts with that prefix.
     */
    public static PutObjectResult upload(String token, File file, String fileName) throws ResponseFailException {
        String key = resolveFileKey(token, fileName);
        PutObjectResult result;
        S3Uploader uploader = S3Uploader.getInstance().ensureReady(token);
        try {
            result = uploader.upload(file, key);
        } catch (AmazonClientException e) {
            // retry once with freshly requested credentials
            result = S3Uploader.getInstance().loadConfig(token).upload(file, key);
        }
        return result;
    }

    /**
     * Credentials are requested for the resolved key, not for objectKey. Within sixty seconds of
     * the last load, the cached client is reused whatever key it was loaded for.
     */
    public static File download(String token, String fileKey, String objectKey, File targetFile) throws ResponseFailException, IOException {
        String key = resolveKey(token, fileKey, objectKey);
        S3Downloader downloader = S3Downloader.getInstance().ensureReady(token, key);
        try {
            downloader.download(key, targetFile);
            return targetFile;
        } catch (AmazonClientException e) {
            // retry once with freshly requested credentials
            S3Downloader.getInstance().loadConfig(token, key).download(key, targetFile);
            return targetFile;
        }
    }

    /**
     * A null or empty userId falls back to the shared 'notes/v2/' directory.
     */
    private static String buildNoteDir(String userId) {
        return userId == null || userId.isEmpty() ? "notes/v2/" : ("notes/" + userId + "/");
    }

    public static boolean needsUpload(String token, String objectKey) {
        return false;
    }

    /**
     * The name is the file's MD5 plus its last extension with the dot. For example, userId 'u1'
     * and 'pic.tar.gz' give 'notes/u1/<md5>.gz', and a name without a dot gets no extension.
     */
    public static String buildObjectKey(String userId, File file) throws IOException {
        String fileName = file.getName();
        int dotIdx = fileName.lastIndexOf(".");
        String exten = dotIdx >= 0 ? fileName.substring(dotIdx) : "";
        return buildNoteDir(userId) + Md5Util.fileMd5(file) + exten;
    }

    /**
     * Chooses among four cases in order. Keys already under the download prefix pass through.
     * Paths starting with a date-like segment are mapped by the server. Other paths keep only
     * their last segment under the prefix. Bare names get the prefix prepended. A failed mapping
     * call, or one with no data, throws.
     */
    private static String resolveKey(String token, String fileKey, String objectKey) throws ResponseFailException {
        S3Downloader downloader = S3Downloader.getInstance().ensureReady(token, objectKey);
        if (objectKey.startsWith(downloader.getPathPrefix())) {
            return objectKey;
        } else if (isDatePath(objectKey)) {
            ApiResponse<FileKeyMapping> fileKeyMapping = NoteApi.mapFileKey(token, fileKey, objectKey);
            if (!fileKeyMapping.isSuccess() || fileKeyMapping.data == null) {
                throw new ResponseFailException("map file key failure");
            }
            return fileKeyMapping.data.getFileKey();
        } else if (objectKey.contains("/")) {
            String fileName = objectKey.substring(objectKey.lastIndexOf("/") + 1);
            return downloader.getPathPrefix() + fileName;
        }
        return downloader.getPathPrefix() + objectKey;
    }

    public static boolean exists(String token, String objectKey) throws ResponseFailException {
        S3Downloader downloader = S3Downloader.getInstance().ensureReady(token, objectKey);
        objectKey = resolveFileKey(token, objectKey);
        return downloader.objectExists(objectKey);
    }

    private static String resolveFileKey(String token, String objectKey) throws ResponseFailException {
        S3Uploader uploader = S3Uploader.getInstance().ensureReady(token);
        if (objectKey.startsWith(uploader.getPathPrefix())) {
            return objectKey;
        }
        if (objectKey.contains("/")) {
            String fileName = objectKey.substring(objectKey.lastIndexOf("/") + 1);
            return uploader.getPathPrefix() + fileName;
        }
        return uploader.getPathPrefix() + objectKey;
    }

    /**
     * Plain concatenation with no separators added, so noteKey must carry any slash it needs.
     */
    public static String buildPath(String token, String noteKey, String objectKey) throws ResponseFailException {
        S3Uploader uploader = S3Uploader.getInstance().ensureReady(token);
        return uploader.getPathPrefix() + noteKey + objectKey;
    }

    /**
     * True only when the path is longer than ten characters and its first ten match four digits,
     * slash, two digits, slash, two digits. For example, '1234/56/78/a.png' passes, while
     * '1234/56/78' alone fails the length check.
     */
    public static boolean isDatePath(String path) {
        if (path == null || path.length() <= 10) {
            return false;
        }
        String datePattern = "\\d{4}/\\d{2}/\\d{2}";
        String head = path.substring(0, 10);
        return Pattern.compile(datePattern).matcher(head).matches();
    }

}
