/*
 * Holds a third session whose credentials come from NoteApi.requestSkin, and downloads objects
 * from that bucket while reporting progress. Its client and sixty-second freshness window are
 * separate from those of the upload and download sessions.
 */
package note.storage;

import app.note.api.ApiResponse;
import app.skin.api.ProgressListener;
import app.sts.TempCredentials;

import cn.norvavio.util.http.ResponseFailException;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SkinDownloader extends S3Session {

    private static SkinDownloader instance = new SkinDownloader();

    private SkinDownloader() {

    }

    public static SkinDownloader getInstance() {
        return instance;
    }

    public S3Object fetchObject(String objectKey) {
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, objectKey);
        return s3Client.getObject(getObjectRequest);
    }

    /**
     * After each chunk, the listener gets the running byte total and the length from the object's
     * metadata. For example, with full reads a 2500-byte object reports 1024, 2048 and 2500
     * against 2500. An exception thrown by the listener aborts the copy through the catch.
     */
    public File downloadWithProgress(String objectKey, File targetFile, ProgressListener listener) throws IOException {
        S3Object s3Object = fetchObject(objectKey);
        OutputStream fos = null;
        try {
            InputStream objectContent = s3Object.getObjectContent();
            long contentLength = s3Object.getObjectMetadata().getContentLength();
            long finished = 0;

            fos = new FileOutputStream(targetFile);
            byte[] readBuf = new byte[1024];

            int readLen;
            while ((readLen = objectContent.read(readBuf)) > 0) {
                fos.write(readBuf, 0, readLen);
                finished += readLen;
                listener.onProgress(finished, contentLength);
            }
            // Closed inside the try so that a failure while closing also runs the cleanup path.
            fos.close();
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

    /**
     * Loads credentials only when none are installed or the last load is more than sixty seconds
     * old.
     */
    public SkinDownloader ensureReady(String token) throws ResponseFailException {
        // reuse the cached client until its credentials expire
        if (instance.isReady() && !instance.isExpired()) {
            return instance;
        }
        return instance.loadConfig(token);
    }

    /**
     * Throws with a skin-specific message when the reply failed or carried no credentials.
     */
    public SkinDownloader loadConfig(String token) throws ResponseFailException {
        ApiResponse<TempCredentials> response = NoteApi.requestSkin(token);
        TempCredentials credentials = response.data;
        if (!response.isSuccess() || credentials == null) {
            throw new ResponseFailException("get skin configure failure");
        }
        SkinDownloader.getInstance().applyUploadConfig(credentials, token);
        return SkinDownloader.getInstance();
    }


}
