/*
 * Turns a flow of download progress values into SyncProgressCallback calls. It remembers the
 * previous state so that END is forwarded only after START or DOWNLOADING, and it ignores any
 * other state.
 */
package cn.norvavio.note.search

import cn.norvavio.note.home.DownloadState
import cn.norvavio.note.home.NoteDownloadInfo
import cn.norvavio.note.search.searchdialog.SyncProgressCallback
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

class BodyCountCollector(private val callback: SyncProgressCallback) : FlowCollector<NoteDownloadInfo> {
    /**
     * Starts at NONE, so an END that arrives first is suppressed.
     */
    private var lastState: DownloadState = DownloadState.NONE

    override suspend fun emit(value: NoteDownloadInfo) {
        Logger.debug("TAG", "observerDownloadBodyCount:   $value")
        when (value.state()) {
            DownloadState.START -> callback.onStart()
            DownloadState.DOWNLOADING -> callback.onProgress(value.downloaded(), value.total(),
                    value.errorCount())
            // END is only reported when a download was actually running
            DownloadState.END -> if (lastState === DownloadState.DOWNLOADING ||
                    lastState === DownloadState.START) {
                callback.onEnd()
            }
            DownloadState.ERROR -> callback.onError()
            else -> {
            }
        }
        // Updated after every value, including ignored ones. For example, START, END, END gives
        // one onEnd, because the second END sees lastState as END.
        lastState = value.state()
    }

}
