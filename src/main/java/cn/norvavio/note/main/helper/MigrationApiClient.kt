package cn.norvavio.note.main.helper

import android.content.Context
import cn.norvavio.note.base.ServerConfig
import cn.norvavio.note.base.util.DeviceUtil
import cn.norvavio.note.noteservice.controller.NoteServiceClient
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import cn.norvavio.note.base.LogUtil2 as Logger

/**
 * Shared singleton: baseUrl, the HTTP client and the tracked call are process-wide. All calls
 * block and must run off the main thread.
 */
object MigrationApiClient {

    data class ImportStatusResponse(
        val importId: String,
        val status: String,
        val totalNotes: Int,
        val successNotes: Int,
        val failedNotes: Int,
        val skippedNotes: Int
    )

    data class MigrationStatusResponse(
        val hasMigrated: Boolean,
        val latestImportId: String?,
        val latestStatus: String?,
        val totalNotes: Int,
        val successNotes: Int
    )

    data class EncryptionKeyResponse(
        val sessionId: String,
        val encryptedPassword: String
    )

    /**
     * Thrown when an upload session has expired and cannot be resumed.
     */
    class UploadExpiredException(val uploadId: String) : Exception("Upload $uploadId expired (410)")

    class MigrationApiException(val code: String, message: String) : Exception(message)

    private var baseUrl: String = ""
    /**
     * The write timeout is the longest because chunks and ZIP files are uploaded in request
     * bodies.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val ZIP_TYPE = "application/zip".toMediaType()
    private val OCTET_STREAM = "application/octet-stream".toMediaType()

    // Tracks the currently in-flight OkHttp Call so it can be cancelled externally
    @Volatile
    private var currentCall: Call? = null

    /** Cancel any in-flight request. Safe to call from any thread. */
    fun cancelCurrentCall() {
        currentCall?.cancel()
    }

    fun init(context: Context) {
        // Must run before any request; until then baseUrl is empty and URLs have no host.
        baseUrl = ServerConfig.noteServer
    }

    /** Discard all pooled connections so the next request is forced to open a fresh TCP socket. */
    fun evictStaleConnections() {
        runCatching {
            // After a network change, pooled sockets may be dead; evicting them makes the next
            // request open a new connection.
            httpClient.connectionPool.evictAll()
            Logger.info("MigrationApi", "Evicted stale connections from migration client pool")
        }.onFailure {
            Logger.warn("MigrationApi", "Failed to evict stale connections", it)
        }
    }

    /**
     * Start import without uploading a file.
     *
     * Returns the import_id.
     */
    fun startImport(): String {
        // The placeholder part is there because a multipart form body must hold at least one part.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("placeholder", "")
            .build()

        val request = addCommonHeaders(
            Request.Builder().url(apiUrl("import")).post(requestBody)
                .addHeader("encrypted", "false"),
            model = "android",
        ).build()

        return parseImportId(request)
    }

    /**
     * Import via a pre-compressed ZIP file. Returns the import_id.
     */
    fun importZip(zip: File, sessionId: String? = null, onProgress: ((bytesWritten: Long, totalBytes: Long) -> Unit)? = null): String {
        val rangeBody = zip.asRequestBody(ZIP_TYPE)
        val requestBody = if (onProgress != null) {
            ProgressRequestBody(rangeBody, onProgress)
        } else {
            rangeBody
        }
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", zip.name, requestBody)
            .build()

        val builder = addCommonHeaders(
            Request.Builder().url(apiUrl("import")).post(multipart),
            model = "android",
        )
        // With a session the upload is sent as encrypted and carries the session id; without one
        // the "encrypted" header is left out altogether.
        if (sessionId != null) {
            builder.addHeader("encrypted", "true")
            builder.addHeader("X-Session-Id", sessionId)
        }
        return parseImportId(builder.build())
    }

    /**
     * Cancel a running import on the server. Fire-and-forget — failure is non-fatal.
     */
    fun cancelImport(importId: String) {
        val request = addCommonHeaders(
            Request.Builder()
                .url(apiUrl("import/$importId/cancel"))
                .post("{}".toRequestBody(JSON)),
            model = "android",
        ).build()

        // Any error, including a network failure, is only logged; the call bypasses executeCall,
        // so cancelCurrentCall cannot stop it.
        runCatching {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                Logger.info("MigrationApi", "Cancel import $importId: $body")
            }
        }.onFailure {
            Logger.warn("MigrationApi", "Failed to cancel import $importId", it)
        }
    }

    /** Progress of a chunked upload. */
    data class ChunkedUploadProgress(
        val uploadId: String,
        val completedChunks: Int,
        val totalChunks: Int,
        val bytesWritten: Long,
        val totalBytes: Long,
    )

    /**
     * Chunked upload: splits ZIP into 5 MB chunks and uploads each individually.
     *
     * Returns the import_id on success.
     * Throws [UploadExpiredException] if the server returns 410 (upload session expired).
     */
    fun chunkedUpload(
        zip: File,
        sessionId: String? = null,
        onProgress: ((ChunkedUploadProgress) -> Unit)? = null,
    ): String {
        val fileSize = zip.length()
        /**
         * Must match the 5 MB used in chunkSize(), resumeChunkedUpload and the buffer size; the
         * server is told this value in initUpload.
         */
        val chunkSize = 5L * 1024 * 1024

        /**
         * An empty file gives zero chunks: the loop does nothing and the session is completed with
         * no chunk uploads. Example: 12 MB / 5 MB rounds up to 3.
         */
        val totalChunks = ceil(fileSize.toDouble() / chunkSize).toInt()

        // Step 1: Init upload session
        val uploadId = initUpload(fileSize, chunkSize, totalChunks)
        Logger.info("MigrationApi", "Chunked upload init: uploadId=$uploadId, totalChunks=$totalChunks")

        // Reusable buffer for all chunks
        val buf = ByteArray(chunkSize.toInt())

        // Step 2: Upload each chunk
        FileInputStream(zip).use { input ->
            var totalBytesWritten = 0L
            for (index in 0 until totalChunks) {
                val currentChunkSize = chunkSize(fileSize, index)
                val bytesRead = readChunk(input, buf, currentChunkSize)

                // Trim buffer if last chunk is smaller than the chunk size
                val chunkData = if (bytesRead == chunkSize.toInt()) buf else buf.copyOf(bytesRead)
                val chunkOffsetBytes = totalBytesWritten
                // Per-chunk progress is shifted by the bytes of earlier chunks, so the callback
                // sees a file-wide count rather than one that resets every chunk.
                uploadChunk(uploadId, index, chunkData) { chunkBytesWritten, _ ->
                    val absoluteBytesWritten = chunkOffsetBytes + chunkBytesWritten
                    onProgress?.invoke(
                        ChunkedUploadProgress(uploadId, index, totalChunks, absoluteBytesWritten, fileSize)
                    )
                }
                totalBytesWritten += bytesRead

                onProgress?.invoke(
                    ChunkedUploadProgress(uploadId, index + 1, totalChunks, totalBytesWritten, fileSize)
                )

                Logger.info("MigrationApi", "Chunk uploaded: ${index + 1}/$totalChunks")
            }
        }

        // Step 3: Finalize
        return completeUpload(uploadId, sessionId)
    }

    /**
     * Resume a previously-started chunked upload from [completedChunkIndices].
     *
     * Skips already-uploaded chunks and uploads only the remaining ones.
     *
     * @param uploadId The upload session ID returned by a prior [chunkedUpload] call.
     * @param zip The ZIP file to upload (must be the same file used in the original session).
     * @param totalChunks The total number of chunks in this upload session.
     * @param completedChunkIndices The 0-based indices of chunks already uploaded.
     * @param sessionId Optional password session for encrypted uploads.
     * @param onProgress Optional progress callback (called for newly uploaded chunks).
     * @return The import_id on success.
     * @throws [UploadExpiredException] if the server returns 410 (upload session expired).
     */
    fun resumeChunkedUpload(
        uploadId: String,
        zip: File,
        totalChunks: Int,
        completedChunkIndices: Set<Int>,
        sessionId: String? = null,
        onProgress: ((ChunkedUploadProgress) -> Unit)? = null,
    ): String {
        val fileSize = zip.length()
        val chunkSize = 5L * 1024 * 1024

        // Reusable buffer for all chunks
        val buf = ByteArray(chunkSize.toInt())

        FileInputStream(zip).use { input ->
            var totalBytesWritten = 0L
            for (index in 0 until totalChunks) {
                val currentChunkSize = chunkSize(fileSize, index)

                // Skipped chunks still advance the stream and the byte total, so later chunks are
                // read from and reported at their true file offset.
                if (index in completedChunkIndices) {
                    // Chunk already uploaded — skip bytes without alloc
                    totalBytesWritten += skipBytes(input, currentChunkSize.toLong())
                    continue
                }

                val bytesRead = readChunk(input, buf, currentChunkSize)

                // Trim buffer if last chunk is smaller than the chunk size
                val chunkData = if (bytesRead == chunkSize.toInt()) buf else buf.copyOf(bytesRead)
                // Progress count of chunks finished before this one: every skipped index plus
                // every earlier non-skipped index. Example: 5 chunks with {1, 3} done, at index 4:
                // 2 + (4 - 2) = 4 done, then 5 after the upload.
                val done = completedChunkIndices.size + (index - completedChunkIndices.count { it < index })
                val chunkOffsetBytes = totalBytesWritten
                uploadChunk(uploadId, index, chunkData) { chunkBytesWritten, _ ->
                    val absoluteBytesWritten = chunkOffsetBytes + chunkBytesWritten
                    onProgress?.invoke(
                        ChunkedUploadProgress(uploadId, done, totalChunks, absoluteBytesWritten, fileSize)
                    )
                }
                totalBytesWritten += bytesRead

                onProgress?.invoke(
                    ChunkedUploadProgress(uploadId, done + 1, totalChunks, totalBytesWritten, fileSize)
                )
            }
        }

        return completeUpload(uploadId, sessionId)
    }

    /**
     * Fetch the current status of an import.
     *
     * Note: this grabs the caller's thread. Ensure it's a background thread.
     */
    fun getImportStatus(importId: String): ImportStatusResponse {
        val responseBody = executeJson(
            addCommonHeaders(
                Request.Builder().url(apiUrl("import/$importId")).post("{}".toRequestBody(JSON)),
                model = "android",
            ).build(),
            "import/$importId",
        )
        val data = responseBody.getJSONObject("data")
        return ImportStatusResponse(
            importId = data.optString("import_id", ""),
            status = data.optString("status", ""),
            totalNotes = data.optInt("total_notes", 0),
            successNotes = data.optInt("success_notes", 0),
            failedNotes = data.optInt("failed_notes", 0),
            skippedNotes = data.optInt("skipped_notes", 0),
        )
    }

    /**
     * Check if the current user has already migrated. Returns MigrationStatusResponse.
     */
    fun getMigrationStatus(): MigrationStatusResponse {
        val request = addCommonHeaders(
            Request.Builder().url(apiUrl("status")).get(),
            model = "android",
        ).build()

        val responseBody = executeJson(request, "status")
        val data = responseBody.getJSONObject("data")
        // latest_import may be absent; the id and status then become null and the counts 0.
        val latestImport = data.optJSONObject("latest_import")

        return MigrationStatusResponse(
            hasMigrated = data.optBoolean("has_migrated", false),
            latestImportId = latestImport?.optString("import_id"),
            latestStatus = latestImport?.optString("status"),
            totalNotes = latestImport?.optInt("total_notes", 0) ?: 0,
            successNotes = latestImport?.optInt("success_notes", 0) ?: 0,
        )
    }

    /**
     * Request encryption key: send device_id, get session_id + encrypted password.
     */
    fun requestEncryptionKey(): EncryptionKeyResponse {
        val deviceId = DeviceUtil.getDeviceId()
        val body = JSONObject()
        body.put("device_id", deviceId)

        val request = addCommonHeaders(
            Request.Builder().url(apiUrl("request-key"))
                .post(body.toString().toRequestBody(JSON)),
            model = "android",
        ).build()

        val responseBody = executeJson(request, "request-key")
        val data = responseBody.getJSONObject("data")
        return EncryptionKeyResponse(
            sessionId = data.getString("session_id"),
            encryptedPassword = data.getString("encrypted_password"),
        )
    }

    // ---- Common headers helper ----

    private fun addCommonHeaders(builder: Request.Builder, model: String): Request.Builder {
        builder.addHeader("X-Model", model)
        builder.addHeader("X-Device-Id", DeviceUtil.getDeviceId())

        // Add Cookie with wps_sid if logged in
        val user = runCatching { NoteServiceClient.getInstance().onlineUser }.getOrNull()
        val sid = user?.sessionId
        // Null or empty sessions get no Cookie header, rather than a blank wps_sid.
        if (!sid.isNullOrEmpty()) {
            builder.addHeader("Cookie", "wps_sid=$sid")
        }
        return builder
    }

    private fun checkApiResponse(json: JSONObject) {
        // A missing code becomes "", which is not "ok" and therefore throws, with an empty code.
        val code = json.optString("code", "")
        if (code != "ok") {
            val message = json.optString("message", "Unknown error")
            throw MigrationApiException(code, message)
        }
    }

    private fun apiUrl(path: String) = "${baseUrl}/api/v1/migration/$path"
    private fun migrationPath(path: String) = "migration/$path"

    /**
     * skip() may return 0 before EOF, so one byte is read to tell a real end of file from a stall.
     * Returns the requested count, never a partial one; a short file throws instead.
     */
    private fun skipBytes(input: FileInputStream, numBytes: Long): Long {
        var remaining = numBytes
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped == 0L) {
                val read = input.read()
                if (read == -1) {
                    throw IOException("Unexpected EOF while skipping chunk: ${numBytes - remaining}/$numBytes bytes")
                }
                remaining -= 1
            } else {
                remaining -= skipped
            }
        }
        return numBytes
    }

    /**
     * Only one call is tracked at a time. A request started on another thread replaces the
     * reference, and cancelCurrentCall then cancels only the newer call.
     */
    private fun executeCall(request: Request): Response {
        val call = httpClient.newCall(request)
        // Set before execute() so a cancel from another thread can reach a blocking call.
        currentCall = call
        return try {
            call.execute()
        } finally {
            // Clear the call reference so a subsequent caller doesn't cancel a completed Call.
            // The Response itself remains open until the caller closes it.
            currentCall = null
        }
    }

    private fun readResponse(path: String, response: Response): Pair<Int, String> {
        val code = response.code
        // string() reads the whole body into memory and uses it up, so each response can be read
        // only once.
        val body = response.body?.string()
        if (body == null) {
            Logger.error("MigrationApi", "${migrationPath(path)} empty response: http=$code")
            throw IOException("Empty response")
        }
        return code to body
    }

    private fun parseJson(path: String, code: Int, body: String): JSONObject =
        try {
            JSONObject(body)
        } catch (e: Throwable) {
            Logger.error("MigrationApi", "${migrationPath(path)} invalid JSON: http=$code, body=$body", e)
            throw IOException("Invalid JSON response", e)
        }

    private fun isSuccessful(code: Int) = code in 200..299

    /**
     * The API "code" field decides failure; a non-2xx HTTP status with code "ok" is only logged
     * and treated as success.
     */
    private fun checkResponse(path: String, code: Int, json: JSONObject, body: String) {
        try {
            checkApiResponse(json)
        } catch (e: MigrationApiException) {
            Logger.error(
                "MigrationApi",
                "${migrationPath(path)} failed: http=$code, apiCode=${e.code}, message=${e.message}, body=$body",
            )
            throw e
        }
        if (!isSuccessful(code)) {
            Logger.warn("MigrationApi", "${migrationPath(path)} http not successful but api ok: http=$code, body=$body")
        }
    }

    // ---- Helper to parse import_id from response ----

    private fun parseImportId(request: Request): String {
        return executeJson(request, "import").getJSONObject("data").getString("import_id")
    }

    private fun executeJson(request: Request, path: String): JSONObject {
        return executeCall(request).use { response ->
            val (code, body) = readResponse(path, response)
            val json = parseJson(path, code, body)
            checkResponse(path, code, json, body)
            json
        }
    }

    // ---- Chunked upload private helpers ----

    /**
     * Read exactly [size] bytes into [buf], returning the number of bytes read.
     * Throws if EOF is reached before [size] bytes were read.
     */
    private fun readChunk(input: FileInputStream, buf: ByteArray, size: Int): Int {
        var offset = 0
        // Loops because read() may return fewer bytes than asked; a zero-size request returns 0
        // without reading.
        while (offset < size) {
            val bytesRead = input.read(buf, offset, size - offset)
            if (bytesRead == -1) {
                throw IOException("Unexpected EOF while reading chunk: $offset/$size bytes")
            }
            offset += bytesRead
        }
        return offset
    }

    /**
     * Calculate the actual size of a chunk at [chunkIndex].
     * The last chunk may be smaller than the chunk size.
     */
    private fun chunkSize(
        fileSize: Long,
        chunkIndex: Int,
    ): Int {
        val chunkSize = 5L * 1024 * 1024
        // Chunk i covers bytes [i*5 MB, (i+1)*5 MB). Example: a 12 MB file gives chunks of 5 MB, 5
        // MB and 2 MB; for index 2, endOffset 15 MB >= 12 MB, so 12 - 10 = 2 MB. An index past the
        // end gives zero or a negative size.
        val endOffset = (chunkIndex.toLong() + 1L) * chunkSize
        return if (endOffset >= fileSize) {
            (fileSize - chunkIndex.toLong() * chunkSize).toInt()
        } else {
            chunkSize.toInt()
        }
    }

    private fun initUpload(fileSize: Long, chunkSize: Long, totalChunks: Int): String {
        val body = JSONObject().apply {
            put("file_size", fileSize)
            put("chunk_size", chunkSize)
            put("total_chunks", totalChunks)
        }

        val request = addCommonHeaders(
            Request.Builder()
                .url(apiUrl("upload/init"))
                .post(body.toString().toRequestBody(JSON)),
            model = "android",
        ).build()

        val responseBody = executeJson(request, "upload/init")
        return responseBody.getJSONObject("data").getString("upload_id")
    }

    private fun uploadChunk(
        uploadId: String,
        chunkIndex: Int,
        chunkData: ByteArray,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        val baseBody = chunkData.toRequestBody(OCTET_STREAM)
        val body = if (onProgress != null) {
            ProgressRequestBody(baseBody, onProgress)
        } else {
            baseBody
        }

        val requestPath = "upload/$uploadId/chunks/$chunkIndex"
        val request = addCommonHeaders(
            Request.Builder()
                .url(apiUrl(requestPath))
                .put(body),
            model = "android",
        ).build()

        // The body is read and the response closed before any status check, so the 410 path does
        // not leak the connection.
        val (code, responseBody) = executeCall(request).use { response ->
            readResponse(requestPath, response)
        }

        // 410 is checked before parsing, because an expired session may not return the usual JSON
        // and the caller needs the typed exception to restart the upload.
        if (code == 410) {
            Logger.warn("MigrationApi", "${migrationPath(requestPath)} expired: http=$code, body=$responseBody")
            throw UploadExpiredException(uploadId)
        }

        val json = parseJson(requestPath, code, responseBody)
        checkResponse(requestPath, code, json, responseBody)
    }

    private fun completeUpload(uploadId: String, sessionId: String?): String {
        val requestPath = "upload/$uploadId/complete"
        val builder = addCommonHeaders(
            Request.Builder()
                .url(apiUrl(requestPath))
                .post("{}".toRequestBody(JSON)),
            model = "android",
        )
        if (sessionId != null) {
            builder.addHeader("X-Session-Id", sessionId)
        }

        val request = builder.build()

        val (code, responseBody) = executeCall(request).use { response ->
            readResponse(requestPath, response)
        }

        if (code == 410) {
            Logger.warn("MigrationApi", "${migrationPath(requestPath)} expired: http=$code, body=$responseBody")
            throw UploadExpiredException(uploadId)
        }

        // The 400 status maps to a missing_chunks error before the JSON is read, so the caller
        // gets a fixed code whatever the body holds.
        if (code == 400) {
            Logger.error("MigrationApi", "${migrationPath(requestPath)} missing chunks: http=$code, body=$responseBody")
            throw MigrationApiException("missing_chunks", "Missing chunks for upload $uploadId")
        }

        val json = parseJson(requestPath, code, responseBody)
        checkResponse(requestPath, code, json, responseBody)
        return json.getJSONObject("data").getString("import_id")
    }

    /**
     * Calculate the total uploaded bytes from completed chunk indices.
     */
    fun calculateUploadedBytes(
        fileSize: Long,
        completedChunkIndices: Set<Int>,
    ): Long {
        // Reuses chunkSize(), so the last chunk counts at its true smaller size. Duplicate indices
        // cannot occur in a Set.
        return completedChunkIndices.sumOf { chunkSize(fileSize, it).toLong() }
    }

    /**
     * Wraps an OkHttp [RequestBody] to report upload progress via [onProgress].
     * Tracks bytes written to the sink and reports cumulative count.
     */
    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val onProgress: (Long, Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()
        /**
         * Progress wrapping sits between the delegate and the real sink; the flush pushes the
         * buffered tail through ProgressSink before writeTo returns, so the last callback reaches
         * the full total.
         */
        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            // total is -1 if the delegate does not know its length; it is passed on as is.
            val progressSink = ProgressSink(sink, this, total).buffer()
            delegate.writeTo(progressSink)
            progressSink.flush()
        }

        /** Accumulates bytes written to the sink and invokes [onProgress] at 8 KB intervals. */
        class ProgressSink(delegate: BufferedSink, private val body: ProgressRequestBody, private val total: Long) : ForwardingSink(delegate) {
            private var bytesWritten = 0L
            /**
             * A write is split into 8 KB steps so large buffered writes still give smooth
             * progress. Example: a 20 KB write gives callbacks at 8, 16 and 20 KB.
             */
            override fun write(source: Buffer, byteCount: Long) {
                var remaining = byteCount
                while (remaining > 0) {
                    // Write in 8 KB sub-chunks to fire progress callbacks at fine granularity.
                    val step = minOf(remaining, 8 * 1024L)
                    super.write(source, step)
                    bytesWritten += step
                    remaining -= step
                    body.onProgress(bytesWritten, total)
                }
            }
        }
    }
}
