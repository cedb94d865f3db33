/*
 * Empty implementation of the AIDL callback stub, so subclasses override only the service events
 * they care about and ignore the rest.
 */
package cn.norvavio.note.noteservice.aidl;

import android.os.Bundle;

public class NoteServiceCallback extends INoteServiceCallback.Stub {

    public NoteServiceCallback() {
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(Bundle resultData) {

    }

    @Override
    public void onProgress(long total, long progress) {

    }

    @Override
    public void onHandleData(Bundle resultData) {

    }
}
