/*
 * A separately synchronized singleton of SharedPrefsStorage that uses the same preferences file.
 */
package cn.norvavio.note.base.sharedstorage;

/**
 * 存储密码相关的信息
 */
public class PasswordStorage extends SharedPrefsStorage{
	private static PasswordStorage instance2;

	public static synchronized PasswordStorage getInstance(){
		if(instance2 == null){
			instance2 = new PasswordStorage();
		}
		return instance2;
	}

}
