/*
 * Holds one S3 client together with its bucket, key prefix and load time; each subclass's single
 * instance keeps its own copy. applyUploadConfig decrypts the credential fields from a
 * TempCredentials reply and passes them to configure, which builds the client. isReady and
 * isExpired let subclasses decide whether to reuse that client or fetch new credentials.
 */
package note.storage;

import app.config.SdkConfig;
import app.sts.TempCredentials;
import app.util.AesUtil;

import cn.norvavio.util.http.ResponseFailException;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public class S3Session {

    protected AmazonS3 s3Client;
    protected String bucket;
    protected String pathPrefix;
    /**
     * Set from System.currentTimeMillis when credentials are applied. It is zero after clear,
     * which also makes isExpired true.
     */
    protected long lastRefreshMillis;

    public void clear() {
        this.s3Client = null;
        this.bucket = null;
        this.pathPrefix = null;
        this.lastRefreshMillis = 0;
    }

    /**
     * The access key id, secret key and key prefix arrive encrypted and are decrypted with the
     * value SdkConfig.getServerUrl gives for the token. The session token, region and bucket are
     * used as received. Any failure, including decryption, becomes a ResponseFailException.
     */
    protected void applyUploadConfig(TempCredentials credentials, String token) throws ResponseFailException {
        String pwd = SdkConfig.getServerUrl(token);
        try {
            String accessKeyId = AesUtil.decrypt(credentials.getAccessKeyId(), pwd);
            String secretAccessKey = AesUtil.decrypt(credentials.getSecretAccessKey(), pwd);
            String pathPrefix = AesUtil.decrypt(credentials.getKeyPrefix(), pwd);
            String region = credentials.getRegion();
            this.configure(
                    accessKeyId, secretAccessKey,
                    credentials.getSessionToken(), region, credentials.getBucket(),
                    pathPrefix, System.currentTimeMillis()
            );

        } catch (Throwable e) {
            throw new ResponseFailException(e);
        }
    }

    public void configure(String accessKeyId, String secretAccessKey, String sessionToken, String region, String bucket, String pathPrefix, long lastRefreshMillis) {
        BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(
                accessKeyId, secretAccessKey, sessionToken
        );
        this.s3Client = new AmazonS3Client(basicSessionCredentials);
        this.s3Client.setRegion(Region.getRegion(Regions.fromName(region)));
        // The storage is reached path-style at the address the service was configured with.
        String endpoint = SdkConfig.getS3RedirectUrl();
        // Without a configured endpoint, the client keeps the SDK's default addressing for the
        // region.
        if (endpoint != null && !endpoint.isEmpty()) {
            this.s3Client.setEndpoint(endpoint);
            this.s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        this.bucket = bucket;
        this.pathPrefix = pathPrefix;
        this.lastRefreshMillis = lastRefreshMillis;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public boolean isReady() {
        return s3Client != null;
    }

    /**
     * Credentials count as expired sixty seconds after loading. Math.abs also treats a load time
     * more than sixty seconds in the future as expired.
     */
    public boolean isExpired() {
        return Math.abs(System.currentTimeMillis() - lastRefreshMillis) > 60 * 1000;
    }

}
