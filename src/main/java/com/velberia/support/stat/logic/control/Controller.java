/*
 * Contract for the stat controller covering setup and delayed setup, and event intake with and
 * without the user dimension. It also covers app parameter and account updates, on-demand sending
 * of collected data, app exit, AB test lookup, and paired page start and end recording.
 */
package com.velberia.support.stat.logic.control;

import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.StatConfig;

import java.util.Map;

public interface Controller {

	/**
	 * 为新的app维度初始化controller运行环境(不能用于加载配置)
	 */
	void init(StatConfig config);


	void delayInit();

	/**
	 * 用户匿名产生的数据，不与用户维度关联
	 */
	void onAnonymousEvent(EventParcel eventParcel);

	/**
	 * 事件
	 */
	void onEvent(EventParcel eventParcel);

	void updateAppParams(Map<String, ? extends Object> appParams);

	void updateAppParam(String key, Object value);

	/**
	 * 登录之后需要切换用户维度，Controller需要纠正对应的accountId
	 */
	void updateAccountId(String accountId);

	/**
	 * 用户因场景更新
	 */
	void customizeAppActive();

	/**
	 * 对外提供收集数据的接口
	 */
	void sendCollectedData();

	/**
	 * app退出
	 */
	void onAppExit();

	/**
	 * 判断用户是否参与了某个AB测试
	 */
	boolean queryABTestByName(String sceneName);


	/**
	 * 记录页面生命周期的开始状态，每跟stop和pause成对
	 */
	void recordStart();

	/**
	 * 记录页面生命周期的结束生命周期
	 */
	void recordEnd();

}
