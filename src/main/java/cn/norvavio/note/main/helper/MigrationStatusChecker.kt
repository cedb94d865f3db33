/*
 * Reports whether a user's notes have been migrated to the server and keeps a per-user cached copy
 * in MMKV. fetchStatus asks the server off the main thread and stores the answer under keys built
 * from the user id. When that request throws, it falls back to the stored answer. getStatus reads
 * only the stored answer and never contacts the server. NOT_AVAILABLE means there is neither a
 * server answer nor a cached one.
 */
package cn.norvavio.note.main.helper

import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface MigrationStatusChecker {
    enum class Status { MIGRATED, NOT_MIGRATED, NOT_AVAILABLE }

    /**
     * noteCount holds the server's successNotes only for MIGRATED; every other status carries 0.
     */
    data class StatusResult(val status: Status, val noteCount: Int)

    fun getStatus(userId: String?): Status

    suspend fun fetchStatus(userId: String): StatusResult

    class Default : MigrationStatusChecker {
        companion object {
            /**
             * Both keys embed the user id, so each account keeps its own status and count in the
             * shared migration_state store.
             */
            private fun statusKey(userId: String) = "remote_migration_status_$userId"
            private fun countKey(userId: String) = "remote_migration_note_count_$userId"

            private fun writeResult(userId: String, result: StatusResult) {
                // Write failures are swallowed. A missing entry later reads back as null, which
                // both callers turn into NOT_AVAILABLE.
                try {
                    val mmkv = MMKV.mmkvWithID("migration_state")
                    mmkv.encode(statusKey(userId), result.status.name)
                    mmkv.encode(countKey(userId), result.noteCount)
                } catch (_: Throwable) { }
            }

            private fun readResult(userId: String): StatusResult? {
                return try {
                    val mmkv = MMKV.mmkvWithID("migration_state")
                    // A missing status key means nothing was cached, and the count is then
                    // ignored. A stored name that matches no Status makes valueOf throw, and the
                    // catch turns that into null.
                    val statusStr = mmkv.decodeString(statusKey(userId), null) ?: return null
                    val status = Status.valueOf(statusStr)
                    val count = mmkv.decodeInt(countKey(userId), 0)
                    StatusResult(status, count)
                } catch (_: Throwable) { null }
            }
        }

        override suspend fun fetchStatus(userId: String): StatusResult {
            return withContext(Dispatchers.IO) {
                try {
                    val status = MigrationApiClient.getMigrationStatus()
                    val result = if (status.hasMigrated) {
                        StatusResult(Status.MIGRATED, status.successNotes)
                    } else {
                        StatusResult(Status.NOT_MIGRATED, 0)
                    }
                    // The cache is rewritten only after a successful server reply, so a failed
                    // request leaves the last good answer in place for the fallback below.
                    writeResult(userId, result)
                    result
                } catch (_: Throwable) {
                    // Fall back to the last cached result when the server can't be reached
                    readResult(userId) ?: StatusResult(Status.NOT_AVAILABLE, 0)
                }
            }
        }

        override fun getStatus(userId: String?): Status {
            // Null or empty ids return before any key is built, so no entry is looked up under a
            // bare key prefix.
            if (userId.isNullOrEmpty()) return Status.NOT_AVAILABLE
            return readResult(userId)?.status ?: Status.NOT_AVAILABLE
        }
    }
}
