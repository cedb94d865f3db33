/*
 * Declares typed get, put and remove operations on a key-value store. Most take a StorageKey, and
 * the last three take the raw string name. Getters take a default that is returned when the key is
 * absent.
 */
package cn.norvavio.note.base.sharedstorage;

/**
 * 持久化存储
 */
public interface SharedStorage {
	public abstract long getLong(StorageKey key, long defValue);
	public abstract String getStringValue(StorageKey key, String defValue);
	public abstract boolean removeKey(StorageKey key);
	public abstract boolean putInt(StorageKey key, int value);
	public abstract boolean putBoolean(StorageKey key, boolean value);
	public abstract int getInt(StorageKey key, int defValue);
	public abstract boolean containsKey(StorageKey key);
	public abstract boolean putLong(StorageKey key, long value);
	public abstract boolean putStringValue(StorageKey key, String value);
	public abstract boolean getBoolean(StorageKey key, boolean defValue);
	
	public abstract String getString(final String key, String defValue);
	public abstract boolean putString(String key, String value);
	public abstract boolean remove(String key);
}
