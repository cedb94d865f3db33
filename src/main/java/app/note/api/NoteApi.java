/*
 * Static client for the note server. Each public method builds a request from its arguments, sends
 * it through HttpProxy to a path under the shared baseUrl, parses the reply as JSON and wraps it
 * in ApiResponse. Non-2xx replies are logged and returned as error responses, while any Throwable
 * is logged and rethrown as ResponseFailException, so callers must handle both outcomes. The
 * content methods take an AES key from SdkConfig.getServerUrl(token): they encrypt title, summary
 * and body on upload and decrypt them on download. setNoteContent first asks getContentVersion for
 * the remote version, and bodies above a size threshold travel as separate encrypted files through
 * NoteFiles.
 */
package app.note.api;

import app.config.SdkConfig;
import app.log.AppLogger;
import app.note.api.model.AccountIps;
import app.note.api.model.ContentVersion;
import app.note.api.model.GroupApiResult;
import app.note.api.model.NoteBodyList;
import app.note.api.model.NoteBodyList.NoteBody;
import app.note.api.model.NoteGroupList;
import app.note.api.model.NoteInfo;
import app.note.api.model.NoteInfoList;
import app.note.api.model.NoteList;
import app.note.api.model.NoteServerInfo;
import app.note.api.model.NoteSummaryList;
import app.note.api.model.NoteSummaryList.NoteSummary;
import note.storage.NoteFiles;
import app.util.AesUtil;
import app.util.FileUtil;
import app.util.JsonParser;

import cn.norvavio.util.http.HttpProxy;
import cn.norvavio.util.http.PostBody;
import cn.norvavio.util.http.ResponseFailException;
import cn.norvavio.util.http.ResponseProxy;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class NoteApi {

    /**
     * Shared by every request method. setBaseUrl stores it without a trailing slash so the
     * endpoint paths, which all start with "/", join without a double slash.
     */
    private static String baseUrl = "https://note-api.example";
    private static AppLogger logger = AppLogger.getInstance();
    /**
     * Size in bytes compared with the body file length in attachEncryptedBody. A 5000-byte file is
     * sent inline, while a 10240- or 20000-byte file is uploaded as a separate encrypted file.
     */
    private static int encryptThreshold = 10240; // 10k

    /**
     * Sends an empty POST body with no token. This is why both log calls pass an empty string
     * where the other methods pass a session value.
     */
    public static ApiResponse<AccountIps> getAccountIps() throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/get/account-ips";

        ResponseProxy proxy = null;
        PostBody body = new PostBody();
        try {
            proxy = HttpProxy.post(url, body);

            // The body is parsed before the status check so the error branch can read errorCode
            // and errorMsg from it. A parse failure lands in the catch and surfaces as
            // ResponseFailException.
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                AccountIps data = AccountIps.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse response = new ApiResponse(proxy.code(), obj, null);
                // The error path logs and returns instead of throwing, so callers tell failure
                // apart only through isSuccess and code.
                logger.logError(url, "", response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, "", e, proxy);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Fetches server configuration whose key field arrives encrypted. The key is decrypted with a
     * fixed key before the result is returned.
     */
    public static ApiResponse<NoteServerInfo> getSecurityConfig(String token) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/get/security-config";
        ResponseProxy proxy = null;

        PostBody body = new PostBody()
                .put("token", token);

        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                NoteServerInfo data = NoteServerInfo.parse(obj);
                // The decrypted key replaces the encrypted one in place. If decryption throws, the
                // catch turns it into ResponseFailException rather than an error response.
                data.setKey(AesUtil.decrypt(data.getKey(), "YOUR_CONFIG_KEY"));
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse response = new ApiResponse(proxy.code(), obj, null);
                // The value logged is whatever SdkConfig.getSessionToken derives from the token,
                // not the raw token argument.
                logger.logError(url, SdkConfig.getSessionToken(token), response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<NoteGroupList> getNoteGroups(String token, long after) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/get/notegroup";
        ResponseProxy proxy = null;
        // The after argument is sent under the field name lastRequestTime.
        PostBody body = new PostBody()
                .put("token", token)
                .put("lastRequestTime", after);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                NoteGroupList data = NoteGroupList.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse response = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<Void> deleteNote(String token, String noteId) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/delete";
        ResponseProxy proxy = null;
        // On success the response carries no payload, only code 0.
        PostBody body = new PostBody().put("token", token).put("noteId", noteId);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                return new ApiResponse<>(proxy.code(), obj, null);
            } else {
                ApiResponse<Void> response = new ApiResponse<>(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<NoteList> getInvalidNotes(String token, String userId, int startIndex, int rows) throws ResponseFailException {
        // Identifiers go into the URL path. For example, userId "u1", startIndex 0 and rows 20
        // produce .../user/u1/invalid/startindex/0/rows/20/notes.
        String url = String.format(baseUrl + "/v3/notesvr/user/%s/invalid/startindex/%d/rows/%d/notes", userId, startIndex, rows);
        ResponseProxy proxy = null;
        try {
            // A GET has no body, so the user id and token travel as the X-user-key header and a
            // session cookie instead.
            Map<String, String> apiHeaders = new HashMap<>();
            apiHeaders.put("X-user-key", userId);
            apiHeaders.put("Cookie", "wps_sid=" + token);

            proxy = HttpProxy.get(url, apiHeaders);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                NoteList data = NoteList.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse response = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<NoteInfo> setNoteInfo(String token, String noteId, int star,
                                                    long cloudRemind, int clientRemind, int localInfoVersion, String groupId) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/set/noteinfo";
        ResponseProxy proxy = null;
        // cloudRemind is sent as remindTime and clientRemind as remindType. The reply is parsed
        // into the stored NoteInfo.
        PostBody body = new PostBody()
                .put("token", token)
                .put("noteId", noteId)
                .put("star", star)
                .put("remindTime", cloudRemind)
                .put("remindType", clientRemind)
                .put("localInfoVersion", localInfoVersion)
                .put("groupId", groupId);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                NoteInfo info = NoteInfo.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, info);
            } else {
                ApiResponse response = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<GroupApiResult> setNoteGroup(String token, String groupId, String groupName,
                                                           int orderRank) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/set/notegroup";
        ResponseProxy proxy = null;
        // orderRank is sent under the field name order.
        PostBody body = new PostBody().put("token", token)
                .put("groupId", groupId)
                .put("groupName", groupName)
                .put("order", orderRank);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                GroupApiResult data = GroupApiResult.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse response = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Steps run in a fixed order: check the key, compare versions, encrypt title and summary,
     * attach the body (possibly uploading a file), then post. Any step can end the call early.
     */
    public static ApiResponse<ContentVersion> setNoteContent(String token, String noteId, String title,
                                                             String summary,
                                                             String bodyThumb, String bodyFilePath, int localContentVersion) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/set/notecontent";
        ResponseProxy proxy = null;
        // The value from SdkConfig.getServerUrl serves as the AES key for title, summary and body.
        // When it is null or empty, -2012 is returned before any network call.
        String key = SdkConfig.getServerUrl(token);
        if (key == null || key.isEmpty()) {
            return new ApiResponse(-2012, "Network SDK Config Failure");
        }
        // The thumbnail is sent unencrypted. Title, summary and body are added only after the
        // version check passes.
        PostBody body = new PostBody().put("token", token)
                .put("noteId", noteId)
                .put("thumbnail", bodyThumb)
                .put("localContentVersion", localContentVersion);
        try {
            // Refuse to upload when the remote content is newer than the local one
            ApiResponse<ContentVersion> response = getContentVersion(token, noteId);
            if (response == null) {
                return new ApiResponse(-2011, "Service request error !");
            }
            // An error code of -1002 from the lookup lets the upload continue. Any other error
            // code stops it with -1.
            if (!response.isSuccess()) {
                if (response.code != -1002) {
                    return new ApiResponse(-1, "remote note version has changed");
                }
            } else {
                if (response.data != null) {
                    // With a remote version of 5 and a local version of 4, -1003 is returned. With
                    // 4 and 4 the upload proceeds, as it does when the lookup returns no data.
                    if (response.data.getVersion() > localContentVersion) {
                        return new ApiResponse(-1003, "remote note version has changed");
                    }
                }
            }

            // Both fields use the same key that getNoteSummaries later uses to decrypt them.
            String encryptTitle = AesUtil.encrypt(title, key);
            String encryptSummary = AesUtil.encrypt(summary, key);
            body.put("title", encryptTitle);
            body.put("summary", encryptSummary);

            // Must run before the post because it adds the bodyType and body fields. The noteId
            // fills the parameter named userId, and a large body is uploaded here before the
            // content request is sent.
            attachEncryptedBody(token, noteId, key, bodyFilePath, body);

            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                ContentVersion data = ContentVersion.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Sends a PATCH in which token, userId and noteIds appear in the body, while the user id and
     * token are also repeated as headers.
     */
    public static ApiResponse<Void> updateUserNotes(String token, String userId, List<String> noteIds) throws ResponseFailException {
        String url = String.format(baseUrl + "/v3/notesvr/user/%s/notes", userId);
        ResponseProxy proxy = null;
        PostBody body = new PostBody().put("token", token)
                .put("userId", userId)
                .put("noteIds", noteIds);
        try {
            Map<String, String> apiHeaders = new HashMap<>();
            apiHeaders.put("X-user-key", userId);
            apiHeaders.put("Cookie", "wps_sid=" + token);

            proxy = HttpProxy.patch(url, apiHeaders, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());

            if (proxy.isSuccessful()) {
                return new ApiResponse<>(proxy.code(), obj, null);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    /**
     * Fetches stored info for several notes in one request, identified by the list of ids.
     */
    public static ApiResponse<NoteInfoList> getNoteInfo(String token, List<String> noteIds) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/get/noteinfo";
        ResponseProxy proxy = null;
        PostBody body = new PostBody().put("token", token)
                .put("noteIds", noteIds);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            if (proxy.isSuccessful()) {
                NoteInfoList data = NoteInfoList.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    /**
     * noteIdToFilename maps each note id to a local file path, and its keys are the ids requested.
     * Each returned body is decrypted and written to its mapped path, and afterwards its content
     * holds that path instead of text.
     */
    public static ApiResponse<NoteBodyList> getNoteBodies(String token, Map<String, String> noteIdToFilename) throws ResponseFailException {
        // Same key lookup as setNoteContent. A missing key returns -2012 without a request.
        String key = SdkConfig.getServerUrl(token);
        if (key == null || key.isEmpty()) {
            return new ApiResponse(-2012, "Network SDK Config Failure");
        }

        String url = baseUrl + "/v3/notesvr/get/notebody";
        ResponseProxy proxy = null;
        PostBody body = new PostBody().put("token", token)
                .put("noteIds", new ArrayList<>(noteIdToFilename.keySet()));
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            if (proxy.isSuccessful()) {
                NoteBodyList data = NoteBodyList.parse(obj);

                // First pass: decrypt every body's content. A failure marks the body invalid and
                // leaves its content as received.
                for (NoteBody noteBody : data.getItems()) {
                    try {
                        noteBody.setContent(AesUtil.decrypt(noteBody.getContent(), key));
                    } catch (Exception e) {
                        noteBody.setValid(false);
                    }
                }

                for (NoteBody noteBody : data.getItems()) {
                    // Type 1 bodies are stored remotely as an encrypted file; the content is its file name
                    if (noteBody.getType() == 1 && noteBody.isEncrypted()) {
                        String noteId = noteBody.getNoteId();
                        String path = noteIdToFilename.get(noteId);
                        // The download lands in a sibling file named path plus ".encrypted". It is
                        // decrypted into path and then removed.
                        File file = new File(path + ".encrypted");
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        boolean successful = false;
                        try {
                            // A failed download marks the body invalid. Decryption is then skipped,
                            // and the content is still set to the local path below, even though the
                            // file may not have been written.
                            NoteFiles.download(token, noteId, noteBody.getContent(), file);

                            successful = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            noteBody.setValid(false);
                        }

                        // Decryption is attempted only after a download that did not throw.
                        if (successful) {
                            try {
                                // decryptFile reads the downloaded file and writes the plaintext
                                // to path. If it fails, the body is marked invalid and path
                                // receives the fixed notice text instead.
                                AesUtil.decryptFile(key, file.getAbsolutePath(), path);
                            } catch (Exception e) {
                                noteBody.setValid(false);
                                FileOutputStream fout = new FileOutputStream(path);
                                fout.write("[解密失败，请不要编辑该便签，并联系我们解决]".getBytes("utf-8"));
                                fout.close();
                            }
                        }

                        // The temporary file is removed whether download and decryption succeeded
                        // or not.
                        if (file.exists()) {
                            file.delete();
                        }
                        // From here on the content holds the local file path
                        noteBody.setContent(path);
                    } else {
                        // The content was already decrypted in the first pass, or left as received
                        // if that failed. It is written straight to the mapped path, and
                        // FileOutputStream overwrites any existing file.
                        String path = noteIdToFilename.get(noteBody.getNoteId());
                        File file = new File(path);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream fout = new FileOutputStream(file);
                        // When isEncrypted is true the content text is written; otherwise the
                        // fixed notice text is written.
                        if (noteBody.isEncrypted()) {
                            fout.write(noteBody.getContent().getBytes("utf-8"));
                        } else {
                            fout.write("[解密失败，请不要编辑该便签，并联系我们解决]".getBytes("utf-8"));
                        }
                        fout.close();
                        // Like the download branch, this leaves the path in content, so callers
                        // read the body from the file.
                        noteBody.setContent(path);
                    }
                }

                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    // Small bodies are sent inline; larger ones are encrypted to a file and uploaded separately
    private static void attachEncryptedBody(String token, String userId,
                                            String key, String path, PostBody body) throws ResponseFailException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Nothing is attached when FileUtil treats the path as null or empty, or when the file
        // does not exist. The content post then goes out with no bodyType or body fields.
        if (FileUtil.isNullOrEmpty(path) || !new File(path).exists()) {
            return;
        }

        File file = new File(path);
        // For example, a 3000-byte file goes inline, while a 10240-byte file goes the upload
        // route.
        if (file.length() < encryptThreshold) {
            String plainText = FileUtil.readFile(file);
            String cypherText = AesUtil.encrypt(plainText, key);
            // bodyType 0 marks the body field as the encrypted text itself.
            body.put("bodyType", 0).put("body", cypherText);
        } else {
            // The encrypted copy is written beside the source file with an ".encrypted" suffix.
            String encryptPath = file.getAbsolutePath() + ".encrypted";
            boolean encryptSuccess = AesUtil.encryptFile(key, file.getAbsolutePath(), encryptPath);

            // If encryptFile returns false, no body fields are added and setNoteContent still
            // posts title and summary.
            if (encryptSuccess) {
                File encryptFile = new File(encryptPath);
                // The remote name comes from NoteFiles.buildPath, and the name itself is encrypted
                // into the body field under bodyType 1. getNoteBodies later decrypts that name and
                // downloads the file.
                String fileName = NoteFiles.buildPath(token, userId, ".encrypted");
                body.put("bodyType", 1).put("body", AesUtil.encrypt(fileName, key));
                // The upload happens before the content post. If it throws, the exception reaches
                // setNoteContent's catch and no content request is sent.
                NoteFiles.upload(token, encryptFile, fileName);
                // deleteOnExit schedules removal at JVM exit in case the immediate delete does not
                // succeed.
                encryptFile.deleteOnExit();
                encryptFile.delete();
            }
        }
    }

    public static ApiResponse<NoteList> getNoteVersion(String token, long lastRequestTime) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/get/noteversion";
        ResponseProxy proxy = null;
        PostBody body = new PostBody()
                .put("token", token)
                .put("lastRequestTime", lastRequestTime);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            if (proxy.isSuccessful()) {
                // Parsed with NoteList.parseVersions rather than NoteList.parse, so the result
                // holds version data.
                NoteList data = NoteList.parseVersions(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<Void> deleteNoteGroup(String token, String groupId) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/delete/notegroup";
        ResponseProxy proxy = null;
        PostBody body = new PostBody().put("token", token)
                .put("groupId", groupId);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            if (proxy.isSuccessful()) {
                return new ApiResponse<>(proxy.code(), obj, null);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<Void> cleanRecycleBin(String token, String userId, List<String> noteIds) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/cleanrecyclebin";
        ResponseProxy proxy = null;
        // Sends the user id and token both in the POST body and as headers, the same way
        // updateUserNotes does.
        PostBody body = new PostBody()
                .put("token", token)
                .put("userId", userId)
                .put("noteIds", noteIds);
        try {
            Map<String, String> apiHeaders = new HashMap<>();
            apiHeaders.put("X-user-key", userId);
            apiHeaders.put("Cookie", "wps_sid=" + token);

            proxy = HttpProxy.post(url, apiHeaders, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            if (proxy.isSuccessful()) {
                return new ApiResponse<>(proxy.code(), obj, null);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static ApiResponse<NoteSummaryList> getNoteSummaries(String token, List<String> noteIds) throws ResponseFailException {
        String key = SdkConfig.getServerUrl(token);
        if (key == null || key.isEmpty()) {
            return new ApiResponse(-2012, "Network SDK Config Failure");
        }
        String url = baseUrl + "/v3/notesvr/get/notesummary";
        ResponseProxy proxy = null;
        PostBody body = new PostBody().put("token", token)
                .put("noteIds", noteIds);
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            if (proxy.isSuccessful()) {
                NoteSummaryList data = NoteSummaryList.parse(obj);
                // Title and summary are decrypted together. If either fails, both become the fixed
                // notice text, so a bad summary also discards a title that decrypted correctly.
                for (NoteSummary summary : data.getItems()) {
                    try {
                        summary.setTitle(AesUtil.decrypt(summary.getTitle(), key));
                        summary.setSummary(AesUtil.decrypt(summary.getSummary(), key));
                    } catch (Exception e) {
                        summary.setTitle("[解密失败，请不要编辑该便签，并联系我们解决]");
                        summary.setSummary("[解密失败，请不要编辑该便签，并联系我们解决]");
                    }
                }
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse tmp = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), tmp.code, tmp.message, proxy);
                return tmp;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Called by setNoteContent before each upload. The version inside the returned ContentVersion
     * is compared there with the local content version.
     */
    public static ApiResponse<ContentVersion> getContentVersion(String token, String noteId) throws ResponseFailException {
        String url = baseUrl + "/v3/notesvr/get/contentversion";
        PostBody body = new PostBody().put("token", token).put("noteId", noteId);
        ResponseProxy proxy = null;
        try {
            proxy = HttpProxy.post(url, body);
            JsonObjectWrapper obj = JsonParser.parse(proxy.getBodyString());
            if (proxy.isSuccessful()) {
                ContentVersion data = ContentVersion.parse(obj);
                return new ApiResponse<>(proxy.code(), obj, data);
            } else {
                ApiResponse response = new ApiResponse(proxy.code(), obj, null);
                logger.logError(url, SdkConfig.getSessionToken(token), response.code, response.message, proxy);
                return response;
            }
        } catch (Throwable e) {
            logger.logException(url, SdkConfig.getSessionToken(token), e, proxy);
            throw new ResponseFailException(e);
        }
    }
}
