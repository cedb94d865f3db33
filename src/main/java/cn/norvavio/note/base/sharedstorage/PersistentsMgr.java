/*
 * Maps a PersistentsType to its storage singleton: SP gives SharedPrefsStorage and PASSWORD gives
 * PasswordStorage, with getSharedStorage as shorthand for SP.
 */
package cn.norvavio.note.base.sharedstorage;

public class PersistentsMgr {

	public static enum PersistentsType{
		SP,
		PASSWORD,
	}

	public static SharedStorage getSharedStorage(){
		return getStorageFor(PersistentsType.SP);
	}

	public static SharedStorage getStorageFor(PersistentsType type) {
		SharedStorage p = null;
		switch (type) {
		case SP:
			p = SharedPrefsStorage.getInstance();
			break;
		case PASSWORD:
			p = PasswordStorage.getInstance();
			break;
		default:
			break;
		}
		return p;
	}
}
