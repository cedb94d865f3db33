/*
 * Uploads a file to an upload host in blocks of at most 4 MiB, then asks the host to assemble
 * them, and can resume interrupted uploads. uploadFile hashes the file with SHA-1 and hands off to
 * resumeUpload. resumeUpload fetches any block list saved for that hash and passes it to
 * uploadBlocks. uploadBlocks skips bytes already sent, posts each block through uploadBlock and
 * makeBlock, and finishes with makeFile. A failed attempt saves its block list, so a later call
 * with the same content continues from there.
 */
package app.upload;

import app.account.LongPairMatcher;
import app.account.request.BaseYunApi;
import app.report.ReportHelper;
import app.util2.FileUtils;
import app.util2.HttpUtils;

import cn.norvavio.yunkit.exception.YunCancelException;
import cn.norvavio.yunkit.exception.YunException;
import cn.norvavio.yunkit.exception.YunHttpIOException;
import cn.norvavio.yunkit.exception.YunJsonException;
import cn.norvavio.yunkit.model.upload.Endpoint;
import cn.norvavio.yunkit.model.upload.FileChecksum;
import cn.norvavio.yunkit.model.upload.FileUploadInfo;
import cn.norvavio.yunkit.model.upload.IdList;

import net.jalvovia.HttpRequest;
import net.jalvovia.RequestBody2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class ChunkedUploader extends BaseYunApi {

    /**
     * Block progress keyed by the file's SHA-1 and shared by every instance. An entry is stored
     * when an upload fails and removed when it completes.
     */
    static Map<String, IdList> uploadRecords = new HashMap<>();

    private long crc32(byte[] data, int offset, int size) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, offset, size);
        return crc32.getValue();
    }

    private static final int CHUNK_LENGTH = 4 * 1024 * 1024;
    private byte[] chunkBuffer = new byte[CHUNK_LENGTH];

    /**
     * Posts one block's raw bytes to the mkblk path, with the block size in the URL and the upload
     * token as authorization, and parses the reply into block info.
     */
    private FileUploadInfo makeBlock(String uploadHost, String uploadToken, long blockSize, byte[] ctx)
            throws YunJsonException {

        RequestBody2 body = new RequestBody2("application/octet-stream", ctx);

        HttpRequest request = new HttpRequest();
        request.setUrl(uploadHost + "/mkblk/" + blockSize);
        request.addHeader("Content-Type", "application/octet-stream");
        request.addHeader("Authorization", "UpToken " + uploadToken);
        request.post(body);
        String result = executeRequest(request);
        return FileUploadInfo.fromJson(result);
    }

    /**
     * Asks the host to build a file of fileSize bytes from the block ids, which IdList joins and
     * which are sent as plain text.
     */
    private FileChecksum makeFile(String uploadHost, String uploadToken, long fileSize, String ctx) throws YunJsonException {

        RequestBody2 body = new RequestBody2("text/plain", ctx);
        HttpRequest request = new HttpRequest();
        request.setUrl(uploadHost + "/mkfile/" + fileSize);
        request.addHeader("Content-Type", "text/plain");
        request.addHeader("Authorization", "UpToken " + uploadToken);
        request.post(body);
        String result = executeRequest(request);
        return FileChecksum.fromJson(result);
    }

    private FileChecksum uploadBlocks(Endpoint endpoint, FileInputStream input, IdList idList, long fileSize, LongPairMatcher matcher) throws YunException, IOException {
        // resume after the bytes already uploaded
        long total = idList.getTotal();
        input.skip(total);

        // The strict comparison leaves between 1 and CHUNK_LENGTH bytes for the final block
        // whenever any remain. A 10 MiB file sends two 4 MiB blocks here and 2 MiB below. An 8 MiB
        // file sends one 4 MiB block here and the other below.
        for (; fileSize - idList.getTotal() > CHUNK_LENGTH; ) {
            int count = input.read(chunkBuffer, 0, CHUNK_LENGTH);
            if (count != CHUNK_LENGTH) {
                throw new IOException("can not read a chunk");
            }
            uploadBlock(idList, endpoint.value, endpoint.key, CHUNK_LENGTH, chunkBuffer);

            // The matcher gets (uploaded, total) after each full block, and a false result
            // cancels. It is not consulted after the final block.
            if (matcher != null && !matcher.matches(idList.getTotal(), fileSize)) {
                throw new YunCancelException("upload request is cancelled.");
            }
        }

        // The remainder is at most CHUNK_LENGTH here, so it fits an int.
        int last = (int) (fileSize - idList.getTotal());
        if (last > 0) {
            // The array is sized exactly to the remainder because makeBlock sends the whole array.
            // Reusing chunkBuffer would also send leftover bytes.
            byte[] buffer = new byte[last];
            int count = input.read(buffer, 0, last);
            if (count != last) {
                throw new IOException("can not read a chunk");
            }
            uploadBlock(idList, endpoint.value, endpoint.key, last, buffer);
        }

        return makeFile(endpoint.value, endpoint.key, fileSize, idList.joinIds());
    }

    private void uploadBlock(IdList idList, String host, String token, long blockSize, byte[] ctx) throws YunException {

        long crc = crc32(ctx, 0, (int) blockSize);

        FileUploadInfo info = makeBlock(host, token, blockSize, ctx);

        // The CRC32 is computed locally before sending. On a mismatch idList stays unchanged, so a
        // saved record resumes at this same block.
        if (crc != info.crc32) {
            throw new YunException("CRC32 NOT MATCH!");
        }
        // Progress advances only after the checksum matches. This total is what uploadBlocks and a
        // later resume skip.
        idList.setTotal(idList.getTotal() + blockSize);
        idList.addId(info.ctx);
        idList.handleError(info.host);
        idList.handleValue(info.ctx);
    }


    /**
     * Reports success or failure with the start time and with whether a saved record already
     * existed. On success it calls the matcher once with the full length as a final progress
     * update and ignores its result.
     */
    public FileChecksum uploadFile(Endpoint endpoint, File file, LongPairMatcher matcher) throws YunException {
        long startTime = System.currentTimeMillis();
        String sha1 = FileUtils.sha1File(file);

        boolean hasKey = uploadRecords.containsKey(sha1);
        try {
            FileChecksum result = resumeUpload(endpoint, file, sha1, matcher);

            ReportHelper.reportUploadSuccess(file, "qn", startTime, hasKey);

            if (matcher != null) {
                matcher.matches(file.length(), file.length());
            }

            return result;
        } catch (YunException e) {
            // For failures whose code is UnknownHostException, it waits one second before
            // reporting and rethrowing.
            if ("UnknownHostException".equalsIgnoreCase(e.c())) {
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException ee) {

                }
            }
            ReportHelper.reportUploadFailure(file, "qn", e, HttpUtils.getHost2(endpoint.value), startTime, hasKey);
            throw e;
        }
    }

    /**
     * Starts from the saved block list for the hash if there is one, otherwise from an empty list.
     * On success the record is dropped. On IOException or YunException the current list is saved,
     * with IOException wrapped in YunHttpIOException. The stream is closed in every case.
     */
    public FileChecksum resumeUpload(Endpoint endpoint, File file, String sha1, LongPairMatcher matcher) throws YunException {
        IdList idList = new IdList();
        if (uploadRecords.containsKey(sha1)) {
            idList = uploadRecords.get(sha1);
        }

        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            FileChecksum result = uploadBlocks(endpoint, input, idList, file.length(), matcher);
            uploadRecords.remove(sha1);
            return result;
        } catch (IOException e) {
            uploadRecords.put(sha1, idList);

            throw new YunHttpIOException(e);
        } catch (YunException e) {
            uploadRecords.put(sha1, idList);
            throw e;
        } finally {
            FileUtils.closeQuietly(input);
        }
    }
}
