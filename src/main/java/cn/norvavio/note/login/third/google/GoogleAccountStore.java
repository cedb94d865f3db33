/*
 * Keeps the most recently signed-in Google account name in the app's shared storage and reads it
 * back. Saving skips empty names and names equal to the stored one, so signing in again with the
 * same account causes no write.
 */
package cn.norvavio.note.login.third.google;

import android.text.TextUtils;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.sharedstorage.SharedStorage;

public class GoogleAccountStore {

    public static void saveAccount(String account) {
        if (TextUtils.isEmpty(account))
            return;

        if (account.equals(getSavedAccount()))
            return;

        SharedStorage mgr = PersistentsMgr.getSharedStorage();
        mgr.putStringValue(PersistentPublicKeys.APP_GOOGLE_ACCOUNT, account);
    }

    public static String getSavedAccount() {
        SharedStorage mgr = PersistentsMgr.getSharedStorage();
        // Returns null when no account has been saved yet.
        String account = mgr.getStringValue(PersistentPublicKeys.APP_GOOGLE_ACCOUNT, null);

        return account;
    }
}
