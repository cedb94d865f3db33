/*
 * Android service that logs its lifecycle events and hands each binding client a newly built
 * NoteServiceImpl binder; start requests fall through to the framework's default return value.
 */
package cn.norvavio.note.noteservice.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.noteservice.aidl.NoteServiceImpl;

public class NoteService extends Service {

    private static final String TAG = NoteService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil2.error(TAG, "------onBind------");
        // A new binder object is created on every onBind call instead of being kept in a field.
        return new NoteServiceImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.error(TAG, "------onCreate------");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.error(TAG, "------onDestroy------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil2.error(TAG, "------onStartCommand------");
        return super.onStartCommand(intent, flags, startId);
    }

}
