/*
 * Wraps five POST endpoints of the note service. Each one sends a form body holding the caller's
 * token plus any key arguments. Every method follows one pattern: post, parse the body as JSON
 * whatever the status, then either turn a successful reply into a typed model through that model's
 * fromJson, or log the failure and return a response whose data is null. Any throwable from the
 * request, parsing or mapping is logged and rethrown as a ResponseFailException, so callers get
 * either a response object or that exception. The base URL is static state shared by all methods
 * and changed only through setBaseUrl.
 */
package note.storage;

import app.config.SdkConfig;
import app.note.api.ApiResponse;
import app.core.note.api.model.FileKeyMapping;
import app.sts.TempCredentials;
import app.sts.TimeInfo;
import app.util.JsonParser;
import app.log.AppLogger;

import cn.norvavio.util.http.HttpProxy;
import cn.norvavio.util.http.PostBody;
import cn.norvavio.util.http.ResponseFailException;
import cn.norvavio.util.http.ResponseProxy;
import cn.norvavio.util.json.JsonObjectWrapper;

public class NoteApi {


    /**
     * Shared by every endpoint. Each method appends a path that starts with a slash, which is why
     * setBaseUrl strips a trailing one.
     */
    private static String baseUrl = "https://api.example";
    private static AppLogger logger = AppLogger.getInstance();

    /**
     * Asks for temporary credentials for skin storage, which SkinDownloader.loadConfig turns into
     * an S3 client.
     */
    public static ApiResponse<TempCredentials> requestSkin(String token) throws ResponseFailException {
        String signUrl = baseUrl + "/v3/s3/requestskin";
        PostBody body = new PostBody()
                .put("token", token);
        // Declared outside the try so the catch can pass the logger whatever response exists; it
        // is still null when post itself throws.
        ResponseProxy resp = null;
        try {
            resp = HttpProxy.post(signUrl, body);
            // The body is parsed before the status check so that error replies also reach
            // ApiResponse with their JSON; if parsing throws, control goes to the catch below.
            JsonObjectWrapper json = JsonParser.parse(resp.getBodyString());
            if (resp.isSuccessful()) {
                TempCredentials credentials = TempCredentials.fromJson(json);
                return new ApiResponse<>(resp.code(), json, credentials);
            }
            // A non-success status does not throw. The caller gets the status code and JSON with
            // null data and must check isSuccess or data, as the loaders and resolveKey do.
            ApiResponse<TempCredentials> response = new ApiResponse<>(resp.code(), json, null);
            logger.logError(signUrl, SdkConfig.getSessionToken(token), response.code, response.message, resp);
            return response;
        } catch (Throwable e) {
            logger.logException(signUrl, SdkConfig.getSessionToken(token), e, resp);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<TimeInfo> commit(String token, String fileKey) throws ResponseFailException {
        String signUrl = baseUrl + "/v3/s3/commit";
        PostBody body = new PostBody()
                .put("token", token)
                .put("fileKey", fileKey);
        ResponseProxy resp = null;
        try {
            resp = HttpProxy.post(signUrl, body);
            JsonObjectWrapper json = JsonParser.parse(resp.getBodyString());
            if (resp.isSuccessful()) {
                TimeInfo timeInfo = TimeInfo.fromJson(json);
                return new ApiResponse<>(resp.code(), json, timeInfo);
            }
            ApiResponse<TimeInfo> response = new ApiResponse<>(resp.code(), json, null);
            logger.logError(signUrl, SdkConfig.getSessionToken(token), response.code, response.message, resp);
            return response;
        } catch (Throwable e) {
            logger.logException(signUrl, SdkConfig.getSessionToken(token), e, resp);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Sends fileKey under the form name noteId and objectKey under fileKey. NoteFiles.resolveKey
     * uses the returned mapping's file key for date-style object paths.
     */
    public static ApiResponse<FileKeyMapping> mapFileKey(String token, String fileKey, String objectKey) throws ResponseFailException {
        String signUrl = baseUrl + "/v3/s3/mappingfilekey";
        PostBody body = new PostBody()
                .put("token", token)
                .put("noteId", fileKey)
                .put("fileKey", objectKey);
        ResponseProxy resp = null;
        try {
            resp = HttpProxy.post(signUrl, body);
            JsonObjectWrapper json = JsonParser.parse(resp.getBodyString());
            if (resp.isSuccessful()) {
                FileKeyMapping mapping = FileKeyMapping.fromJson(json);
                return new ApiResponse<>(resp.code(), json, mapping);
            }
            ApiResponse<FileKeyMapping> response = new ApiResponse<>(resp.code(), json, null);
            logger.logError(signUrl, SdkConfig.getSessionToken(token), response.code, response.message, resp);
            return response;
        } catch (Throwable e) {
            logger.logException(signUrl, SdkConfig.getSessionToken(token), e, resp);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Returns the credentials that S3Uploader.loadConfig applies to build its upload client.
     */
    public static ApiResponse<TempCredentials> requestUpload(String token) throws ResponseFailException {
        String signUrl = baseUrl + "/v3/s3/requestupload";
        PostBody body = new PostBody()
                .put("token", token);
        ResponseProxy resp = null;
        try {
            resp = HttpProxy.post(signUrl, body);
            JsonObjectWrapper json = JsonParser.parse(resp.getBodyString());
            if (resp.isSuccessful()) {
                TempCredentials credentials = TempCredentials.fromJson(json);
                return new ApiResponse<>(resp.code(), json, credentials);
            }
            ApiResponse<TempCredentials> response = new ApiResponse<>(resp.code(), json, null);
            logger.logError(signUrl, SdkConfig.getSessionToken(token), response.code, response.message, resp);
            return response;
        } catch (Throwable e) {
            logger.logException(signUrl, SdkConfig.getSessionToken(token), e, resp);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Like requestUpload, but also sends the key to be read; S3Downloader.loadConfig is its
     * caller.
     */
    public static ApiResponse<TempCredentials> requestDownload(String token, String key) throws ResponseFailException {
        String signUrl = baseUrl + "/v3/s3/requestdownload";
        PostBody body = new PostBody()
                .put("token", token)
                .put("fileKey", key);
        ResponseProxy resp = null;
        try {
            resp = HttpProxy.post(signUrl, body);
            JsonObjectWrapper json = JsonParser.parse(resp.getBodyString());
            if (resp.isSuccessful()) {
                TempCredentials credentials = TempCredentials.fromJson(json);
                return new ApiResponse<>(resp.code(), json, credentials);
            }
            ApiResponse<TempCredentials> response = new ApiResponse<>(resp.code(), json, null);
            logger.logError(signUrl, SdkConfig.getSessionToken(token), response.code, response.message, resp);
            return response;
        } catch (Throwable e) {
            logger.logException(signUrl, SdkConfig.getSessionToken(token), e, resp);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Strips one trailing slash, so 'host/api/' becomes 'host/api' and 'host/api//' becomes
     * 'host/api/'. A null argument throws NullPointerException.
     */
    public static void setBaseUrl(String baseUrl) {
        NoteApi.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }
}
