/*
 * Wraps the skin resource HTTP endpoints and object downloads behind static calls. Both list
 * methods post a prefix to the same list endpoint, parse the JSON body, and wrap it with the
 * status code in an ApiResponse whose data is set only on success. Failures are logged through the
 * shared AppLogger and rethrown as ResponseFailException. Downloads go through the SkinDownloader
 * singleton. Every URL is built from the mutable baseUrl, so setBaseUrl affects all later calls.
 */
package app.skin.api;

import app.log.AppLogger;
import app.note.api.ApiResponse;
import app.util.JsonParser;
import note.storage.SkinDownloader;

import cn.norvavio.sdk.skin.model.ResourceInfoList;

import cn.norvavio.util.http.HttpProxy;
import cn.norvavio.util.http.PostBody;
import cn.norvavio.util.http.ResponseFailException;
import cn.norvavio.util.http.ResponseProxy;

import cn.norvavio.util.json.JsonObjectWrapper;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.io.IOException;

public class SkinApi {
    /**
     * Held without a trailing slash so that appending paths such as "/v3/skin/resources/list"
     * yields a single slash; setBaseUrl keeps this rule.
     */
    private static String baseUrl = "https://skin-service.example";
    private static AppLogger reporter = AppLogger.getInstance();

    public static ApiResponse<ResourceInfoList> listPreviews() throws ResponseFailException {
        String url = baseUrl + "/v3/skin/resources/list";
        PostBody body = new PostBody()
                .put("prefix", "previews/default");
        // Declared outside the try so the catch can pass it to logException; it is still null
        // there if HttpProxy.post itself threw.
        ResponseProxy response = null;
        try {
            response = HttpProxy.post(url, body);
            JsonObjectWrapper json = JsonParser.parse(response.getBodyString());
            ApiResponse<ResourceInfoList> resp;
            if (response.isSuccessful()) {
                ResourceInfoList infoList = ResourceInfoList.parseFromJson(json);
                resp = new ApiResponse<>(response.code(), json, infoList);
            } else {
                // A non-success status is returned, not thrown: the caller gets the code and the
                // parsed JSON with null data, and the error is logged.
                resp = new ApiResponse<>(response.code(), json, null);
                reporter.logError(url, "", resp.code, resp.message, response);
            }
            return resp;
        } catch (Throwable e) {
            reporter.logException(url, "", e, response);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Identical to listPreviews except for the "thumbnail" prefix sent in the body.
     */
    public static ApiResponse<ResourceInfoList> listThumbnails() throws ResponseFailException {
        String url = baseUrl + "/v3/skin/resources/list";
        PostBody body = new PostBody()
                .put("prefix", "thumbnail");
        ResponseProxy response = null;
        try {
            response = HttpProxy.post(url, body);
            JsonObjectWrapper json = JsonParser.parse(response.getBodyString());
            ApiResponse<ResourceInfoList> resp;
            if (response.isSuccessful()) {
                ResourceInfoList infoList = ResourceInfoList.parseFromJson(json);
                resp = new ApiResponse<>(response.code(), json, infoList);
            } else {
                resp = new ApiResponse<>(response.code(), json, null);
                reporter.logError(url, "", resp.code, resp.message, response);
            }
            return resp;
        } catch (Throwable e) {
            reporter.logException(url, "", e, response);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Downloads once with the downloader prepared for key. If the SDK throws
     * AmazonClientException, the config for key is reloaded and the download is retried a single
     * time, and a second failure propagates to the caller.
     */
    public static File downloadObject(String key, String object, File localFile, ProgressListener listener)
            throws ResponseFailException, IOException {
        SkinDownloader downloader = SkinDownloader.getInstance().ensureReady(key);
        try {
            downloader.downloadWithProgress(object, localFile, listener);
            return localFile;
        } catch (AmazonClientException e) {
            downloader = SkinDownloader.getInstance().loadConfig(key);
            downloader.downloadWithProgress(object, localFile, listener);
            return localFile;
        }
    }

    public static void setBaseUrl(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        SkinApi.baseUrl = baseUrl;
    }
}
