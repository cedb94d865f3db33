/*
 * Holds a set of credential fields parsed from JSON: an access key pair, session token, bucket,
 * region, key prefix and a duration. fromJson is the way to build one. It reads each string with
 * optString and the numbers with optLong. The rest of the class is plain getters and setters over
 * the same fields.
 */
package app.sts;

import cn.norvavio.util.json.JsonObjectWrapper;

public class TempCredentials {
    /**
     * Fields are package-private, so other classes in app.sts can read and write them directly,
     * bypassing the setters.
     */
    String accessKeyId;
    String secretAccessKey;
    String bucket;
    String region;
    String keyPrefix;
    String sessionToken;
    /**
     * Taken from the JSON "duration" key as a long; no unit is applied or checked here.
     */
    long duration;

    /**
     * Copies each JSON key of the same name into its field one by one, through the setters, and
     * returns the new instance.
     */
    public static TempCredentials fromJson(JsonObjectWrapper json) {
        TempCredentials credentials = new TempCredentials();
        credentials.setAccessKeyId(json.optString("accessKeyId"));
        credentials.setSecretAccessKey(json.optString("secretAccessKey"));
        credentials.setRegion(json.optString("region"));
        credentials.setBucket(json.optString("bucket"));
        credentials.setSessionToken(json.optString("sessionToken"));
        credentials.setKeyPrefix(json.optString("keyPrefix"));
        credentials.setDuration(json.optLong("duration"));
        credentials.setTime(json.optLong("time"));
        return credentials;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getRegion() {
        return region;
    }

    public void setTime(long time) {
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public long getDuration() {
        return duration;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }
}
