/*
 * Relays data change notices by broadcast: onDataChanged sends the project id, version and file
 * index under one action, and an instance registered with a listener passes received values to it.
 */
package cn.norvavio.comb.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.norvavio.note.base.util.ActivityStarter;

import combdata.DataChangeCallback;
import combdata.DataChangeListener;

public class DataChangeBroadcast extends BroadcastReceiver implements DataChangeCallback {

    private Context context;
    private DataChangeListener listener;

    @SuppressLint("ContextDangerousMethodDetector")
    public DataChangeBroadcast(Context context, DataChangeListener listener) {
        this.context = context;
        this.listener = listener;
        if (listener != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("cn.norvavio.note.comb_data_change");
            ActivityStarter.registerReceiver(context, this, filter);
        }
    }

    @Override
    public void onDataChanged(int projectId, int projectVersion, int fileIndex) {
        sendDataChangeBroadcast(projectId, projectVersion, fileIndex);
    }

    /**
     * Sending does not depend on the listener, so an instance built without one can still notify
     * others.
     */
    public void sendDataChangeBroadcast(int projectId, int projectVersion, int fileIndex) {
        final Intent intent = new Intent("cn.norvavio.note.comb_data_change");
        intent.putExtra("KEY_PROJECT_ID", projectId);
        intent.putExtra("KEY_PROJECT_VERSION", projectVersion);
        intent.putExtra("KEY_FILE_INDEX", fileIndex);
        ActivityStarter.sendBroadcast(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener == null){
            return;
        }
        if (intent != null) {
            int projectId = intent.getIntExtra("KEY_PROJECT_ID", -1);
            int projectVersion = intent.getIntExtra("KEY_PROJECT_VERSION", -1);
            int fileIndex = intent.getIntExtra("KEY_FILE_INDEX", -1);
            // All three values must be positive; a missing extra reads as -1, and a zero file
            // index is dropped as well.
            if (projectId > 0 && projectVersion > 0 && fileIndex > 0) {
                listener.handleDataChanged(projectId, projectVersion, fileIndex);
            }
        }
    }
}
