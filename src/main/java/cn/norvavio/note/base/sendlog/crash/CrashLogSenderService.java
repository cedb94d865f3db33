/*
 * Accepts crash-report requests as started-service commands and runs one CrashLogSender thread per
 * request, passing the stack, origin and save info from the intent extras. A counter of unfinished
 * senders goes up before each start and down in the finish callback. The service stops itself once
 * the counter drops below 1.
 */
package cn.norvavio.note.base.sendlog.crash;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.norvavio.note.base.LogUtil2;

public class CrashLogSenderService extends Service {

	private static final String TAG = CrashLogSenderService.class
			.getSimpleName();

	private int pendingCount;
	private CrashLogSender.OnFinishListener finishListener = new CrashLogSender.OnFinishListener() {

		@Override
		public void onFinish() {
			LogUtil2.error(TAG, "onFinish");
			// Runs on the sender's own thread when that sender finishes.
			pendingCount--;
			if (pendingCount < 1) {
				LogUtil2.error(TAG, "stopSelf");
				stopSelf();
			}
		}
	};

	private final void sendCrashLog(Context context, Intent intent,
			CrashLogSender.OnFinishListener listener) {
		String log = intent.getStringExtra("CrashStack");
		String from = intent.getStringExtra("CrashFrom");
		String info = intent.getStringExtra("SaveInfo");
		CrashLogSender sender = new CrashLogSender(context, log, from, info);
		sender.setOnFinishListener(listener);
		sender.start();
	}

	private void handleSendLog(Intent intent) {
		pendingCount++;
		sendCrashLog(this, intent, finishListener);
		LogUtil2.error(TAG, "sendLog");
	}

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
		// An intent with any other action, or a null intent, starts no sender.
		if (intent != null && "cn.norvavio.note.sendlog".equals(intent.getAction())) {
			handleSendLog(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
