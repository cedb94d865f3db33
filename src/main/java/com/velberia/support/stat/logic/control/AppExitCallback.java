/*
 * Single-method callback for handling app exit.
 */
package com.velberia.support.stat.logic.control;

/**
 * 退出回调
 *
 */
public interface AppExitCallback {
	void doAppExit();
}
