/*
 * Holds the single download session. ensureReady returns the cached client while it is fresh;
 * otherwise loadConfig asks NoteApi for download credentials for a key and installs them in the
 * inherited S3Session state. Transfers then read objects from the configured bucket, and download
 * copies an object's stream into a local file.
 */
package note.storage;

import app.note.api.ApiResponse;
import app.sts.TempCredentials;

import cn.norvavio.util.http.ResponseFailException;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class S3Downloader extends S3Session {

    private static S3Downloader instance = new S3Downloader();

    private S3Downloader() {

    }

    public static S3Downloader getInstance() {
        return instance;
    }

    /**
     * Checks and loads the static instance rather than this, though the private constructor makes
     * them the same object.
     */
    public S3Downloader ensureReady(String token, String fileKey) throws ResponseFailException {
        // reuse the cached client until its credentials expire
        if (instance.isReady() && !instance.isExpired()) {
            return instance;
        }
        return instance.loadConfig(token, fileKey);
    }

    public boolean objectExists(String objectKey) {
        return s3Client.doesObjectExist(bucket, objectKey);
    }

    /**
     * Copies in 1 KB chunks until read returns a non-positive count. On any failure, both the S3
     * object and the file stream are closed before rethrowing, and a partly written target file is
     * left in place.
     */
    public File download(String objectKey, File targetFile) throws IOException {
        S3Object s3Object = fetchObject(objectKey);
        OutputStream fos = null;
        try {
            InputStream objectContent = s3Object.getObjectContent();

            fos = new FileOutputStream(targetFile);
            byte[] read_buf = new byte[1024];
            int read_len;
            while ((read_len = objectContent.read(read_buf)) > 0) {
                fos.write(read_buf, 0, read_len);
            }
        } catch (Throwable e) {
            s3Object.close();
            if (fos != null) {
                fos.close();
            }
            throw e;
        }
        s3Object.close();
        fos.close();
        return targetFile;
    }

    public S3Object fetchObject(String objectKey) {
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, objectKey);
        return s3Client.getObject(getObjectRequest);
    }

    /**
     * A failed call or missing credentials throw before applyUploadConfig runs, so the previously
     * installed client stays in use.
     */
    public S3Downloader loadConfig(String token, String fileKey) throws ResponseFailException {
        ApiResponse<TempCredentials> response = NoteApi.requestDownload(token, fileKey);
        TempCredentials credentials = response.data;
        if (!response.isSuccess() || credentials == null) {
            throw new ResponseFailException("get upload configure failure");
        }
        S3Downloader.getInstance().applyUploadConfig(credentials, token);
        return S3Downloader.getInstance();
    }

}
