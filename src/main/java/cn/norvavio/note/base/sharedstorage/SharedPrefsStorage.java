/*
 * Implements SharedStorage over one SharedPreferences file named "public_default". Every call
 * first re-fetches the preferences. Typed reads return the default and delete the entry when the
 * stored type differs. Every write is committed synchronously, and commit's success flag is
 * returned. StorageKey methods use the key's getKey() string, so they share entries with the
 * string-name methods.
 */
package cn.norvavio.note.base.sharedstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.norvavio.note.base.AppBase;

/**
 * 存储key-value结构的配置
 */
class SharedPrefsStorage implements SharedStorage{
	private static SharedPrefsStorage instance;
	/**
	 * Multi-process mode makes the platform recheck the file on each getSharedPreferences call, so
	 * re-fetching in ensurePrefs picks up writes made by other processes.
	 */
	private int mode = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
	/**
	 * API level 10 and below use plain private mode.
	 */
	private int defaultMode = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) ? Context.MODE_PRIVATE : mode;
	private SharedPreferences prefs;

	public static SharedPrefsStorage getInstance() {
		if(instance == null){
			instance = new SharedPrefsStorage();
		}
		return instance;
	}

	private void ensurePrefs() {
		prefs = AppBase.getInstance().getSharedPreferences("public_default", defaultMode);
	}

	@Override
	public long getLong(StorageKey key, long defValue) {
		String k = key.getKey();
		return getLongByName(k, defValue);
	}

	public long getLongByName(String k, long defValue) {
		ensurePrefs();
		long ls = defValue;
		try {
			ls = prefs.getLong(k, defValue);
		} catch (ClassCastException e) {
			remove(k);
			e.printStackTrace();
		}
		return ls;
	}

	@Override
	public String getStringValue(StorageKey key, String defValue) {
		String k = key.getKey();
		return getString(k, defValue);
	}

	@Override
	public boolean removeKey(StorageKey key) {
		return remove(key.getKey());
	}

	@Override
	public boolean putInt(StorageKey key, int value) {
		ensurePrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key.getKey(), value);
		// commit writes on the calling thread and returns whether the values were written to
		// persistent storage.
		return editor.commit();
	}

	@Override
	public boolean putBoolean(StorageKey key, boolean value) {
		ensurePrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key.getKey(), value);
		return editor.commit();
	}

	@Override
	public int getInt(StorageKey key, int defValue) {
		ensurePrefs();
		try {
			return prefs.getInt(key.getKey(), defValue);
		} catch (ClassCastException e) {
			removeKey(key);
			e.printStackTrace();
		}
		return defValue;
	}

	@Override
	public boolean containsKey(StorageKey key) {
		ensurePrefs();
		return prefs.contains(key.getKey());
	}

	@Override
	public boolean putLong(StorageKey key, long v) {
		String k = key.getKey();
		return putLongByName(k, v);
	}

	@Override
	public boolean putStringValue(StorageKey key, String value) {
		return putString(key.getKey(), value);
	}

	@Override
	public boolean getBoolean(StorageKey key, boolean defValue) {
		boolean r = defValue;
		ensurePrefs();
		try {
			r = prefs.getBoolean(key.getKey(), defValue);
		} catch (ClassCastException e) {
			removeKey(key);
			e.printStackTrace();
		}
		return r;
	}

	public boolean putLongByName(String k, long v) {
		ensurePrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(k, v);
		return editor.commit();
	}

	@Override
	public String getString(final String key, String defValue) {
		ensurePrefs();
		String s = defValue;
		try {
			s = prefs.getString(key, defValue);
		} catch (ClassCastException e) {
			remove(key);
			e.printStackTrace();
		}
		return s;
	}

	@Override
	public boolean putString(String key, String value) {
		ensurePrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	@Override
	public boolean remove(String key) {
		ensurePrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		return editor.commit();
	}
}
