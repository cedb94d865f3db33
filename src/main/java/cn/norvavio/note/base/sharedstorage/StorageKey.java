/*
 * Supplies the string name under which a stored value is kept.
 */
package cn.norvavio.note.base.sharedstorage;

/**
 * 持久化存储信息的key必须实现这个接口
 */
public interface StorageKey {

	public abstract String getKey();
}
