/*
 * Runs feedback uploads in the background: each start command carrying the feedback action is
 * unpacked into a FeedbackUploader thread, and the service stops itself once every uploader it
 * launched has reported back. The pendingCount field ties the two paths together, going up in
 * sendLog and down in the shared finish listener.
 */
package cn.norvavio.note.base.sendlog.feedback;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.norvavio.note.base.LogUtil2;

import java.util.ArrayList;

public class FeedbackSenderService extends Service {
    public FeedbackSenderService() {
    }

    private static final String TAG = FeedbackSenderService.class.getSimpleName();

    /**
     * Shared by every uploader this service starts. When the count of unfinished uploads drops
     * below one, the service calls stopSelf, so two overlapping starts keep it running until both
     * have finished.
     */
    private FeedbackUploader.OnFinishListener finishListener = new FeedbackUploader.OnFinishListener() {
        @Override
        public void onFinish() {
            LogUtil2.error(TAG, "onFinish");

            pendingCount--;
            if (pendingCount < 1) {
                LogUtil2.error(TAG, "stopSelf");
                stopSelf();
            }
        }
    };

    private int pendingCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.error(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.error(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the feedback action, or a null intent, starts nothing and leaves
        // pendingCount unchanged.
        if (intent != null &&
                "cn.norvavio.moffice.feedbaksend".equals(intent.getAction())) {
            sendLog(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void sendLog(Intent intent) {
        pendingCount++;

        LogUtil2.error(TAG, "sendLog");

        Bundle b = intent.getExtras();

        ArrayList<String> filepaths = (ArrayList<String>) b.getSerializable("FeedbackFrom");
        String feedbackBody = b.getString("FeedbackBody", "");
        String feedbackContact = b.getString("FeedbackContactNum", "");
        String feedbackType = b.getString("FeedbackType", "");
        int typeCode = b.getInt("FeedbackTypeCode", 0);
        boolean sendNow = b.getBoolean("FeedbackNeedSendNow", false);

        FeedbackUploader uploader = new FeedbackUploader(this, feedbackBody, feedbackContact,
                feedbackType, filepaths, typeCode);
        uploader.setFinishListener(finishListener);
        uploader.setSendNow(sendNow);
        uploader.start();
    }
}
