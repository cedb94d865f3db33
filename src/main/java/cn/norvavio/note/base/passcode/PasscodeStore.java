/*
 * Keeps the passcode in PASSWORD persistent storage with a static in-memory copy. The string
 * NULL_CODE_VALUE marks "no passcode": it is returned when nothing is stored and written back to
 * turn the lock off.
 */
package cn.norvavio.note.base.passcode;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;

public class PasscodeStore {
	private static String cachedPasscode = null;

	public static String getPasscode() {
		// Storage is read once per process, so later changes must go through setPasscode to be
		// seen.
		if (cachedPasscode == null) {
			cachedPasscode = PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.PASSWORD).getStringValue(PersistentPublicKeys.KEY_PASSCODE, "NULL_CODE_VALUE");
		}
		
		return cachedPasscode;
	}

	public static void setPasscode(String passcode) {
		PasscodeStore.cachedPasscode = passcode;
		PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.PASSWORD).putStringValue(PersistentPublicKeys.KEY_PASSCODE, passcode);
	}
	
	public static boolean isPasscodeSet() {
		return !"NULL_CODE_VALUE".equals(getPasscode());
	}
}
