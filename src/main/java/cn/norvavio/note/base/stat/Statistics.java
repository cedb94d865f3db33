/*
 * Records analytics events through StatAgent, gated by the ALLOW_STATISTICS preference. That
 * preference defaults to false, so nothing is recorded until it is stored as true. start takes the
 * channel from the app id, initialises the agent with the current account, and calls
 * StatAgent.accept only when statistics are allowed. The three record methods are synchronized on
 * the class, so events are submitted one at a time.
 */
package cn.norvavio.note.base.stat;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;

import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.EventType;
import com.velberia.support.stat.StatAgent;
import com.velberia.support.stat.StatConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {

	private static String channelId = "";  // 应用的发行渠道
	/**
	 * Falls back to an empty id when the app key is null or reading it throws.
	 */
	private static String currentAccountId(){
		String accountId = "";
		try {
			String appKey = AppBase.getInstance().getAppKey();
			if(appKey != null){
				accountId = appKey;
			}
		} catch (Exception e) {
		}
		return accountId;
	}

	/**
	 * 记录单条事件
	 */
	public static synchronized void recordEvent(String eventId){
		if (isDisabled()){
			return;
		}
		if(!isStatisticsAllowed()){
			return;
		}
		StatAgent.onSimpleEvent(eventId);
	}
	
	
	/**
	 * 记录带有参数的事件
	 * @param eventName 事件名
	 * @param value 事件参数值
	 */
	public static synchronized void recordEventWithValue(String eventName, String value){
		if (isDisabled()){
			return;
		}
		if(!isStatisticsAllowed()){
			return;
		}
		// The value is sent as a single parameter named "value".
		StatAgent.onEvent(EventParcel.newBuilder().eventName(eventName).eventType(EventType.GENERAL).eventParam("value", value).build());
	}
	
	public static synchronized void recordEventParams(JSONObject jsonObject, String eventId){
		if (isDisabled()){
			return;
		}
		if(!isStatisticsAllowed()){
			return;
		}
		EventParcel.Builder builder = EventParcel.newBuilder();
		builder.eventName(eventId).eventType(EventType.GENERAL);
		// Each JSON entry becomes one string parameter. An entry whose getString throws is logged
		// and left out, and the rest are still sent.
		for(Iterator<String> iter = jsonObject.keys();iter.hasNext();){
			String key = iter.next();
			try {
				String value = jsonObject.getString(key);
				builder.eventParam(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		StatAgent.onEvent(builder.build());
	}


	/**
	 * initialize StatAgent
	 */
	private static void initAgent() {
		if (isDisabled()) {
			return;
		}
		try {
			StatAgent.init(StatConfig.newBuilder()
					.setContext(AppBase.getInstance())
					.setAppKey("YOUR_STAT_APP_KEY")
					.setChannelId(channelId)
					.setAccountId(currentAccountId())
					.setDebug(false)
					.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置accountId
	 */
	public static void  setAccountId2(String accountId){
		// Unlike the record methods, this call is not gated by the allow setting.
		StatAgent.updateAccountId(accountId);
	}

	/**
	 * 初始化统计
	 */
	public static void start(){
		if(isDisabled()){
			return;
		}
		// channelId has to be set before initAgent reads it into the config.
		channelId = AppBase.getInstance().getAppId();
		initAgent();
		if (isStatisticsAllowed()) {
			StatAgent.accept();
		}
	}

	/**
	 * 是否禁用统计
	 */
	private static boolean isDisabled(){
		return false;
	}
	
	/**
	 * 是否允许统计
	 */
	private static boolean isStatisticsAllowed(){
		return PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.ALLOW_STATISTICS, false);
	}
}
