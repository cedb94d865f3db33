/*
 * Uploads stored exception records on a background thread. For each key from ExceptionDao, the
 * records become events that are sorted and sent in pages of 100 through a fresh
 * UrlExpressionSender. The sender uses the debug or release URL expression, following the
 * configuration. A key's records are deleted only after every page succeeded.
 */
package com.velberia.support.stat.logic.control;

import android.content.Context;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.UrlExpressionSender;
import com.velberia.support.stat.logic.event.EventPredefine;
import com.velberia.support.stat.logic.event.EventSendBodyBuilder;
import com.velberia.support.stat.logic.model.ExceptionRecord;
import com.velberia.support.stat.logic.model.dao.ExceptionDao;
import com.velberia.support.stat.logic.task.ExecutorPool;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

class LocalDataCollector {

	private static final String LAST_DEVICE_INFO_SEND = "stat_device_info";
	private static final String APP_INFO_LAST_SEND_TIME = "stat_app_info_last_send_time";

	private static final class InstanceHolder {
		private static LocalDataCollector instance = new LocalDataCollector();
	}

	private LocalDataCollector() {
	}

	/**
	 * synchronized stops two runs on this singleton from sending the same records at once. With
	 * 250 events pageCount is 3, and the pages cover 0-100, 100-200 and 200-250. If mSendUrl is
	 * null or no events come back, the key is skipped and its records stay stored.
	 */
	private synchronized void checkExceptionDataSend() {
		Map<String, List<ExceptionRecord>> exceptions = ExceptionDao.getInstance().getAllExceptions();
		for (String key:exceptions.keySet()) {
			List<ExceptionRecord> recordList = exceptions.get(key);
			List events = EventPredefine.eventExceptions(recordList);
			if (FrequentAgent.mSendUrl != null && !Utils.isEmpty(events)) {
				Collections.sort(events);
				int allCount = events.size();
				int pageCount = (allCount % 100) == 0 ? (allCount / 100) : ((allCount / 100) + 1);

				boolean allSent = true;
				for (int i = 0; i < pageCount; i++) {
					int toIndex = i * 100 + 100;
					if (toIndex >= allCount) {
						toIndex = allCount;
					}
					List dataEvents = events.subList(i * 100, toIndex);

					UrlExpressionSender urlSender = new UrlExpressionSender(FrequentAgent.mConf.getDebug() ? FrequentAgent.mSendUrl.debugUrls : FrequentAgent.mSendUrl.urls);
					if(!urlSender.send(EventSendBodyBuilder.buildSendBody(dataEvents, key, "1.3.8", true), dataEvents.size(), "1.0")){
						// Stop at the first failed page; the key's records are kept for the next run.
						allSent = false;
						break;
					}
				}
				if (allSent) {
					ExceptionDao.getInstance().delete(recordList);
				}
			}
		}
	}

	private List<Map<String, String>> getInstallApps(Context context) {
		return null;
	}

	public static LocalDataCollector getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * A rejected task is logged and dropped; nothing here retries it.
	 */
	public void sendLocalData() {
		try {
			ExecutorPool.execute(new Runnable() {
				@Override
				public void run() {
					checkExceptionDataSend();
				}
			});
		} catch (RejectedExecutionException e) {
			LogUtil.e("too many tasks created on one time,task queue is full,e:{}", e.getMessage());
		}
	}

}
