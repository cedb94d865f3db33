/*
 * Turns each account operation into one signed HTTP request through the private call helper. That
 * helper joins AccountConfig's address with the path, adds the key-pair headers and, when a
 * session token is given, a cookie, then dispatches by method and parses the JSON reply. A 2xx
 * reply goes to the operation's Parser, and its result becomes the data of an ApiResponse with
 * code 0. Other replies are logged through AppLogger and returned with the server's code. The
 * avatar upload bypasses call and uses HttpHelper's form upload directly.
 */
package app.account.api;

import app.account.AccountConfig;
import app.log.AppLogger;
import app.sdk.api.account.ApiResponse;
import app.util.JsonParser;

import cn.norvavio.sdk.account.session.KeyPair;
import cn.norvavio.sdk.account.session.Session;
import cn.norvavio.sdk.account.session.SessionSummary;
import cn.norvavio.sdk.account.session.UserInfo;
import cn.norvavio.util.http.HttpHelper;
import cn.norvavio.util.http.HttpProxy;
import cn.norvavio.util.http.PostBody;
import cn.norvavio.util.http.ResponseFailException;
import cn.norvavio.util.http.ResponseProxy;
import cn.norvavio.util.json.JsonObjectWrapper;
import cn.norvavio.yunkit.exception.YunException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls of the account server at AccountConfig's address, signed with the app's key pair. A
 * non-2xx reply gives the body's errorCode and errorMsg (-7 without them); a failed transport
 * or an unreadable reply throws ResponseFailException.
 */
public class AccountApi {
    private static AppLogger logger = AppLogger.getInstance();

    /**
     * Turns the reply object of a successful call into typed data. call passes the body's object,
     * or an empty object when the body is not JSON.
     */
    private interface Parser<T> {
        T parse(JsonObjectWrapper obj);
    }

    /**
     * Shared by every operation whose reply is a session: signIn, exchangeSession and
     * loginMobileOauth.
     */
    private static final Parser<Session> SESSION = new Parser<Session>() {
        @Override
        public Session parse(JsonObjectWrapper obj) {
            return Session.fromJson(obj);
        }
    };

    /**
     * Never returns null. The result is either code 0 with parsed data, or the server's error code
     * and message with null data. Any throwable raised inside the try, parser failures included,
     * is logged and rethrown as ResponseFailException. Any method other than GET, PUT and DELETE
     * is sent as POST.
     */
    private static <T> ApiResponse<T> call(String method, String path, String token, PostBody body, Parser<T> parser)
            throws ResponseFailException {
        String url = AccountConfig.getInstance().getServerUrl() + path;
        ResponseProxy proxy = null;
        try {
            Map<String, String> headers = new HashMap<>();
            // addAuthHeaders is given the final url and the body, so both are fixed before the
            // headers are built. For GET calls the body is null.
            new KeyPair(AccountConfig.getInstance().getAccessId(), AccountConfig.getInstance().getAccessKey())
                    .addAuthHeaders(url, headers, body);
            // Operations made for a signed-in user pass the session token as a cookie. The sign-in
            // operations pass null and send no cookie.
            if (token != null) {
                headers.put("Cookie", "wps_sid=" + token);
            }
            if ("GET".equals(method)) {
                proxy = HttpProxy.get(url, headers);
            } else if ("PUT".equals(method)) {
                proxy = HttpProxy.put(url, headers, body);
            } else if ("DELETE".equals(method)) {
                // DELETE is the only branch that hands over the server address and path separately
                // instead of the joined url, and it sends no body.
                proxy = HttpProxy.deleteWpsSid(AccountConfig.getInstance().getServerUrl(), path, headers);
            } else {
                proxy = HttpProxy.post(url, headers, body);
            }
            // The body is parsed before the status is checked, because both the success parser and
            // the error code and message read it.
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            // When JsonParser returns null, an empty wrapper is used instead. A successful reply
            // still reaches the parser, and a failed one falls back to code -7.
            if (obj == null) {
                obj = new JsonObjectWrapper();
            }
            if (proxy.isSuccessful()) {
                // With no parser, as in signOut, success carries null data.
                return new ApiResponse<>(0, null, parser == null ? null : parser.parse(obj));
            }
            // Example: a failed reply {"errorCode":3,"errorMsg":"x"} gives code 3 and message x;
            // an empty failed body gives -7.
            int code = obj.has("errorCode") ? obj.optInt("errorCode") : -7;
            String msg = obj.optString("errorMsg");
            logger.logError(url, "", code, msg, proxy);
            return new ApiResponse<>(code, msg, null);
        } catch (Throwable e) {
            logger.logException(url, "", e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<Session> signIn(String userName, String password) throws ResponseFailException {
        PostBody body = new PostBody().put("account", userName).put("password", password);
        // Sends the account name and password as the body, with no session cookie because none
        // exists yet.
        return call("POST", "/api/v3/app/login", null, body, SESSION);
    }

    /**
     * The address of the platform's website sign-in page; app is false for the platforms whose
     * page is opened in the browser flow (facebook, dropbox, twitter, google).
     */
    public static ApiResponse<String> getOauthUrl(String platform, boolean app) throws ResponseFailException {
        // Example: platform "google" with app false requests ?utype=google&app=0. The result is
        // the reply's url field.
        return call("GET", "/api/v3/oauth/url?utype=" + platform + "&app=" + (app ? 1 : 0), null, null,
                new Parser<String>() {
                    @Override
                    public String parse(JsonObjectWrapper obj) {
                        return obj.optString("url");
                    }
                });
    }

    public static ApiResponse<Session> exchangeSession(String code) throws ResponseFailException {
        // The code becomes the last path segment and the body is empty; the reply is parsed as a
        // session.
        return call("POST", "/api/session/exchange/" + code, null, new PostBody(), SESSION);
    }

    public static ApiResponse<Session> loginMobileOauth(String type, String openId, String accessToken, String nickName,
                                                        String picUrl, boolean isFemale) throws ResponseFailException {
        PostBody body = new PostBody().put("type", type).put("openid", openId).put("access_token", accessToken)
                .put("nickname", nickName).put("pic", picUrl).put("sex", isFemale ? "female" : "male");
        return call("POST", "/api/v3/app/oauth/verify", null, body, SESSION);
    }

    public static ApiResponse<Void> signOut(String token) throws ResponseFailException {
        // The token names the session to end; success carries no data.
        return call("DELETE", "/api/v3/session", token, new PostBody(), null);
    }

    public static ApiResponse<UserInfo> getUserProfile(String token) throws ResponseFailException {
        return call("GET", "/api/v3/mine?attrs=profile", token, null, new Parser<UserInfo>() {
            @Override
            public UserInfo parse(JsonObjectWrapper obj) {
                return UserInfo.fromJson(obj);
            }
        });
    }

    public static ApiResponse<SessionSummary> getSession(String token) throws ResponseFailException {
        return call("GET", "/api/v3/session", token, null, new Parser<SessionSummary>() {
            @Override
            public SessionSummary parse(JsonObjectWrapper obj) {
                return SessionSummary.fromJson(obj);
            }
        });
    }

    public static ApiResponse<Boolean> updateNickname(String token, String nickName) throws ResponseFailException {
        PostBody body = new PostBody().put("nickname", nickName);
        // Success alone is the result: the parser ignores the reply and returns true, while a
        // failure gives null data with the error code.
        return call("PUT", "/api/v3/mine/nickname", token, body, new Parser<Boolean>() {
            @Override
            public Boolean parse(JsonObjectWrapper obj) {
                return true;
            }
        });
    }

    public static ApiResponse<String> getAvatarUploadToken(String token, String userId) throws ResponseFailException {
        PostBody body = new PostBody().put("userid", userId);
        // The result is the reply's token field.
        return call("POST", "/api/v3/avatar/uploadtoken", token, body, new Parser<String>() {
            @Override
            public String parse(JsonObjectWrapper obj) {
                return obj.optString("token");
            }
        });
    }

    /**
     * Uploads the file as a form with the upload token and returns the address the reply names.
     */
    public static String uploadToQiniu(String upToken, File file) throws ResponseFailException, YunException {
        // Unlike call, this sends no key-pair headers and no cookie, posts a multipart form
        // through HttpHelper, and throws YunException on a non-2xx status instead of returning an
        // ApiResponse.
        String url = AccountConfig.getInstance().getServerUrl() + "/api/v3/avatar/upload";
        HttpURLConnection connection = null;
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("token", upToken);
            HashMap<String, String> files = new HashMap<>();
            // HttpHelper is given the file's absolute path under the form part name file, not the
            // file's bytes.
            files.put("file", file.getAbsolutePath());
            connection = HttpHelper.upload(url, params, files);
            // Example: status 413 throws YunException("upload failed: 413"), which the catch below
            // rethrows unchanged and unlogged.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                throw new YunException("upload failed: " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // If the reply is not a JSON object, JsonParser's null result makes optString
                // throw. That error is logged and wrapped as ResponseFailException.
                return JsonParser.parse(HttpHelper.readFromHttpStream(in)).optString("url");
            }
        } catch (YunException e) {
            throw e;
        } catch (Throwable e) {
            logger.logException(url, "", e, null);
            throw new ResponseFailException(e);
        } finally {
            // Runs on every path, the rethrown YunException included, after try-with-resources has
            // already closed the stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static ApiResponse<String> uploadAvatar(String token, String userId, String url, int x, int y, int width,
                                                   int height) throws ResponseFailException {
        // Sends the address and the crop rectangle (x, y, width, height) as integers; the result
        // is the reply's pic field.
        PostBody body = new PostBody().put("userid", userId).put("url", url).put("x", x).put("y", y)
                .put("width", width).put("height", height);
        return call("POST", "/api/v3/avatar", token, body, new Parser<String>() {
            @Override
            public String parse(JsonObjectWrapper obj) {
                return obj.optString("pic");
            }
        });
    }
}
