/*
 * Keeps the app-wide copy of the active theme and tells OnThemeChangeListeners when it changes.
 * The singleton reads the theme from NoteServiceClient on creation and registers a receiver for
 * login, logout and theme-switching broadcasts. Each of these broadcasts triggers
 * refreshActiveTheme. getActiveTheme returns the cached value without asking the service.
 */
package cn.norvavio.note.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager {

	private static ThemeManager sInstance;

	private NoteServiceClient mServiceClient;
	private ThemeInfo mActiveTheme;

	private List<ITheme.OnThemeChangeListener> mListeners = new ArrayList<ITheme.OnThemeChangeListener>();
	private BroadcastReceiver mThemeChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			switch (action) {
			case "cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS":
			case "cn.norvavio.note.noteservice.broadcast.LOGOUT":
			case "cn.norvavio.note.base.broadcast.THEME_SWITCHING":
				refreshActiveTheme();
				break;
			}
		}
	};

	/**
	 * Runs once, inside getInstance; the receiver is registered on the application object, not on
	 * an activity.
	 */
	private ThemeManager() {
		mServiceClient = NoteServiceClient.getInstance();
		mActiveTheme = mServiceClient.getActiveTheme();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.norvavio.note.base.broadcast.THEME_SWITCHING");
		intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.LOGIN_SUCCESS");
		intentFilter.addAction("cn.norvavio.note.noteservice.broadcast.LOGOUT");
		AppBase.getInstance().registerReceiver(mThemeChangeReceiver, intentFilter);
	}

	public static ThemeManager getInstance() {
		if (sInstance == null) {
			synchronized (ThemeManager.class) {
				if (sInstance == null) {
					sInstance = new ThemeManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Listeners fire only on a real change. Null to null and equal themes return early. Null to a
	 * theme, a theme to null, or a different theme replace the cache and notify each listener in
	 * order.
	 */
	private void refreshActiveTheme() {
		ThemeInfo theme = mServiceClient.getActiveTheme();
		if (theme == null) {
			if (mActiveTheme == null) {
				return;
			}
		} else if (mActiveTheme != null && mActiveTheme.equals(theme)) {
			return;
		}
		mActiveTheme = theme;

		for (ITheme.OnThemeChangeListener listener : mListeners) {
			listener.onThemeChanged();
		}
	}

	public ThemeInfo getActiveTheme() {
		return mActiveTheme;
	}

	/**
	 * A listener already present is not added again, so it is called once per change.
	 */
	public void addListener(ITheme.OnThemeChangeListener listener) {
		if (mListeners.contains(listener)) {
			return;
		}
		mListeners.add(listener);
	}

	public void removeListener(ITheme.OnThemeChangeListener listener) {
		mListeners.remove(listener);
	}
}
