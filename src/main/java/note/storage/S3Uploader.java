/*
 * Holds the single upload session, built the same way as the download one but from
 * NoteApi.requestUpload, and writes local files to the bucket under caller-supplied keys.
 */
package note.storage;

import app.note.api.ApiResponse;
import app.sts.TempCredentials;

import cn.norvavio.util.http.ResponseFailException;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;

public class S3Uploader extends S3Session {

    private static S3Uploader instance = new S3Uploader();

    private S3Uploader() {

    }

    public static S3Uploader getInstance() {
        return instance;
    }

    public S3Uploader ensureReady(String token) throws ResponseFailException {
        // reuse the cached client until its credentials expire
        if (instance.isReady() && !instance.isExpired()) {
            return instance;
        }
        return instance.loadConfig(token);
    }

    public PutObjectResult upload(File file, String objectKey) {
        // Plain upload with no canned ACL and no explicit content type.
        return uploadWithAcl(file, objectKey, null, null);
    }

    /**
     * A null acl leaves the request's ACL unset, and a null or empty mime skips metadata, so no
     * content type is set here.
     */
    public PutObjectResult uploadWithAcl(File file, String objectKey, CannedAccessControlList acl, String mime) {
        PutObjectRequest putObjectRequest = new PutObjectRequest(
                bucket,
                objectKey,
                file
        );
        if (acl != null) {
            putObjectRequest.setCannedAcl(acl);
        }
        if (mime != null && !mime.isEmpty()) {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(mime);
            putObjectRequest.setMetadata(metadata);
        }
        return s3Client.putObject(putObjectRequest);
    }


    /**
     * Always fetches new credentials, bypassing the freshness check; NoteFiles.upload calls it
     * directly to retry after a client error. Failure throws before the session is touched.
     */
    public S3Uploader loadConfig(String token) throws ResponseFailException {
        ApiResponse<TempCredentials> response = NoteApi.requestUpload(token);
        TempCredentials credentials = response.data;
        if (!response.isSuccess() || credentials == null) {
            throw new ResponseFailException("get upload configure failure");
        }
        S3Uploader.getInstance().applyUploadConfig(credentials, token);
        return S3Uploader.getInstance();
    }


}
