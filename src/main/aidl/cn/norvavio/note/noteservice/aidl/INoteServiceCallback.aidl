package cn.norvavio.note.noteservice.aidl;

import android.os.Bundle;

/**
 * Result of a call to the note service: success, error, progress and returned data.
 */
interface INoteServiceCallback {
    void onSuccess();

    void onError(in Bundle resultData);

    void onProgress(long total, long progress);

    void onHandleData(in Bundle resultData);
}
