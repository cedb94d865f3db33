/*
 * Tracks app launches, sessions and day changes on the main thread and turns them into start, end
 * and page events. init registers activity lifecycle callbacks, schedules a fallback start event 3
 * s later and starts a 5 s loop that adds foreground time to a stored counter. sessionStart and
 * sessionEnd share mActivityCount and mOnPausedTime. A resume after at least 30 s in the
 * background counts as a new start, reports the accumulated use time as an end event and resets
 * the counter. Preference writes run on ExecutorPool.
 */
package com.velberia.support.stat.logic.control;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.velberia.support.stat.CollectMode;
import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.StatAgent;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.event.EventPredefine;
import com.velberia.support.stat.logic.event.EventSender;
import com.velberia.support.stat.logic.task.ExecutorPool;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.PreUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 管理app的启动，运行状态
 *
 */
@TargetApi(14)
class AppStatusTracker {

	private static final int ON_BACKGROUND_TIME = 30 * 1000; // 间隔30s视为新启动
	private static final int CHECK_APP_USE_TIME = 5 * 1000; // 5s检查一次app使用时间

	private long mOnPausedTime = 0L; // activity onPaused回调时间，为0时表示app第一次启动
	private int mActivityCount = 0;

	private Handler mAppStartEventHandler;
	private Handler mAppUseTimeRecordHandler;
	private Handler mLocalDataSendHandler;
	private Handler mDedayDataSendHandler;

	/**
	 * Fallback start event with startType 3, posted by init; checkAppNewStart cancels it if a
	 * session starts before it runs.
	 */
	private Runnable mAppStartEventTask = new Runnable() {

		@Override
		public void run() {
			appStartEvent(true, 3);
		}
	};

	/**
	 * Posted 30 s after sessionEnd and cancelled by sessionStart, so data is sent only when the
	 * app stays in the background that long.
	 */
	private Runnable mDelayDataSendTask = new Runnable() {
		@Override
		public void run() {
			EventSender.send();
		}
	};

	private Runnable mAppUseTimeRecordTask = new Runnable() {
		@Override
		public void run() {

			// 当前已使用的时间(前台+后台)
			long lastAppUseTime = PreUtils.getLong("app_use_time_record", -1);
			// Time is added only while the stored counter is positive, so with the default -1
			// nothing accumulates until handleAppEndEvent has seeded it with 5. The task reposts
			// itself on every tick regardless.
			if (lastAppUseTime > 0 && mActivityCount > 0) {
				LogUtil.d("app user time add...");
				// activity count > 0，说明app处于前台，即用户在使用
				// 每5s记录一次使用时间
				PreUtils.putLong("app_use_time_record", lastAppUseTime + CHECK_APP_USE_TIME);
			}

			mAppUseTimeRecordHandler.postDelayed(mAppUseTimeRecordTask, CHECK_APP_USE_TIME);
		}
	};

	private AppStatusTracker() {}

	private void appStartEvent(boolean mayStruckGoogle, int startType) {

		if (FrequentAgent.mConf.getCollectMode() == CollectMode.Strict && !StatAgent.isAllowCustomEventSend()) { // 严格模式需要授权
			return;
		}

		LogUtil.d("appStartEvent, startType is = {}", startType);

		// 是否首次启动
		boolean firstStart = PreUtils.getBoolean("stat_app_started", true);

		// 将操作sharedPreferences的操作放到后台
		final Map<String, Object> modifiedData = new HashMap<>();

		// The flag defaults to true, so a first start is reported until the cleared value from the
		// background write below is stored.
		if (firstStart) {
			modifiedData.put("stat_app_started", false);
		}

		if (FrequentAgent.mConf.getCollectMode() == CollectMode.Normal) {
			// App启动 (定制)
			StatController.getInstance().onEvent(EventPredefine.eventAppStartSpecial(firstStart, startType, mayStruckGoogle));
		}

		// App启动
		StatController.getInstance().onEvent(EventPredefine.eventAppStart(firstStart, startType, mayStruckGoogle));


		// Stored for the cross-day check in InnerActivityLifecycle.
		modifiedData.put("stat_app_last_start_time", FrequentAgent.regulateTime());

		ExecutorPool.execute(new Runnable() {
			@Override
			public void run() {
				PreUtils.batchPut(modifiedData);

				LogUtil.d("write shared prefs thread:{}", Thread.currentThread().getName());
			}
		});
	}

	/**
	 * 检测app是否为新启动，同时处理app退出事件
	 */
	private void checkAppNewStart() {
		// On the first resume mOnPausedTime is still 0, so deltaTime is the whole epoch time, a
		// start is always reported, and mayStruckGoogle is false. Example: paused at t and resumed
		// at t+40 s gives 40000 ≥ 30000, a new start; resumed at t+10 s, nothing is reported.
		long deltaTime = System.currentTimeMillis() - mOnPausedTime;
		LogUtil.d("appStart deltaTime = {}", deltaTime);
		if (deltaTime >= ON_BACKGROUND_TIME) {
			appStartEvent(mOnPausedTime != 0L, 1);

			// App 退出 App启动状态下，session时长大于30s就认为是app退出
			handleAppEndEvent();

			// Stored local data is sent 20 s after a new start.
			if(mLocalDataSendHandler != null) {
				mLocalDataSendHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LocalDataCollector.getInstance().sendLocalData();
					}
				}, 20 * 1000);
			}
		}

		// Drops the pending 3 s fallback start so the same launch is not reported twice.
		if (mAppStartEventHandler != null) {
			mAppStartEventHandler.removeCallbacksAndMessages(null);
		}
	}

	public static AppStatusTracker getInstance() {
		return InstanceHolder.sInstance;
	}

	/**
	 * Reports the stored use time as an end event if it is positive, then resets the counter to 5
	 * rather than 0 so that the 5 s loop keeps accumulating.
	 */
	private void handleAppEndEvent() {
		// 获取已记录的app使用时长
		long userTime = PreUtils.getLong("app_use_time_record", -1);
		LogUtil.d("appEndEvent userTime = {}", userTime);
		if (userTime > 0L) {
			// 格式化app使用时长
			EventParcel parcel = EventPredefine.eventAppEnd(userTime);
			StatController.getInstance().onEvent(parcel);
		}

		// 重置记录的app使用时长
		ExecutorPool.execute(new Runnable() {
			@Override
			public void run() {
				PreUtils.putLong("app_use_time_record", 5L);

				LogUtil.d("write shared prefs thread:{}", Thread.currentThread().getName());
			}
		});
	}

	/**
	 * A null context leaves every handler null, so neither the fallback start event nor the
	 * use-time loop is scheduled, and the session methods skip their delayed sends.
	 */
	public void init(Context context) {

		if (context != null) {
			// 处理app启动事件
			if (context instanceof Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Application) context).registerActivityLifecycleCallbacks(new InnerActivityLifecycle());
			}

			mAppStartEventHandler = new Handler(context.getMainLooper());
			mAppUseTimeRecordHandler = new Handler(context.getMainLooper());
			mLocalDataSendHandler = new Handler(context.getMainLooper());
			mDedayDataSendHandler = new Handler(context.getMainLooper()); // 延迟发送
		}

		if (mAppStartEventHandler != null) {
			mAppStartEventHandler.postDelayed(mAppStartEventTask, 3 * 1000);
		}

		if (mAppUseTimeRecordHandler != null) {
			mAppUseTimeRecordHandler.postDelayed(mAppUseTimeRecordTask, CHECK_APP_USE_TIME);
		}
	}

	public void sessionEnd() {
		// The count is forced to 0 instead of decremented, so the whole app counts as
		// backgrounded.
		mActivityCount = 0;
		mOnPausedTime = System.currentTimeMillis();
		if(mDedayDataSendHandler != null) {
			mDedayDataSendHandler.postDelayed(mDelayDataSendTask, 30 * 1000);
		}
	}

	/**
	 * Sets the count to 1 and cancels the pending delayed send; errors in the start check are
	 * logged and swallowed.
	 */
	public void sessionStart() {
		mActivityCount = 1;
		if(mDedayDataSendHandler != null) {
			mDedayDataSendHandler.removeCallbacksAndMessages(null);
		}
		try {
			checkAppNewStart();
		} catch (Exception e) {
			LogUtil.e("dw sdk onResume error:{}", e.getMessage());
		}
	}

	private static final class InstanceHolder {
		private static final AppStatusTracker sInstance = new AppStatusTracker();
	}

	private class InnerActivityLifecycle implements Application.ActivityLifecycleCallbacks {

		/**
		 * 判断App启动时间是否跨天
		 */
		private void isAppStartTimeHappenAcrossDay() {
			// Converts both times to local day numbers by adding the zone's raw offset, which
			// leaves out daylight saving, and dividing by 86,400,000 ms. A missing last start time
			// defaults to 0, which falls on a different day, so a start is reported. A change of
			// day reports a new start and ends the previous session.
			int currTime = (int) ((FrequentAgent.regulateTime() + TimeZone.getDefault().getRawOffset()) / (24 * 60 * 60 * 1000));
			long lastAppStartTime = PreUtils.getLong("stat_app_last_start_time", 0);
			int lastTime = (int) ((lastAppStartTime + TimeZone.getDefault().getRawOffset()) / (24 * 60 * 60 * 1000));

			if (currTime != lastTime) {
				appStartEvent(false, 1);

				// 退出已结束的session
				handleAppEndEvent();
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			PageEventController.getInstance().onCreate(activity.getTitle(), activity.getClass().getName());
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			PageEventController.getInstance().onPause(activity.getClass().getName());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			PageEventController.getInstance().onResume(activity.getClass().getName());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			PageEventController.getInstance().onStart(activity.getTitle(), activity.getClass().getName());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// The cross-day check runs on every activity stop, before the page view is closed.
			isAppStartTimeHappenAcrossDay();
			PageEventController.getInstance().onStop(activity.getClass().getName());
		}
	}
}
