/*
 * Describes one theme download as a DownloadItem whose URL, checksum, key and target zip path are
 * all fixed when it is built.
 */
package cn.norvavio.note.theme;

import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.theme.download.DownloadItem;

public class ThemeDownloadTask implements DownloadItem {

    private ThemeInfo mTheme;
    private String mTitle;
    private String mAuthor;
    private String mUserId;
    private String mLocalPath;
    private String mZipPath;

    /**
     * Key and zip path follow the sign-in state at construction, and a later sign-in or sign-out
     * does not change them. mTitle stores the theme URL and mAuthor its md5, which getUrl and
     * getChecksum return.
     */
    public ThemeDownloadTask(ThemeInfo theme) {
        mTheme = theme;
        mTitle = theme.getUrl();
        mAuthor = theme.getMd5();

        mLocalPath = ThemeDownloadManager.getInstance().buildThemeKey(theme.getId());

        NoteServiceClient client = NoteServiceClient.getInstance();
        mUserId = client.isSignIn() ? client.getOnlineUser().getUserId() : null;
        mZipPath = ThemeDownloadManager.getInstance().getZipPath(mUserId, theme.getId());
    }

    @Override
    public String getFilePath() {
        return mZipPath;
    }

    @Override
    public String getUrl() {
        return mTitle;
    }

    @Override
    public String getKey() {
        return mLocalPath;
    }

    @Override
    public String getChecksum() {
        return mAuthor;
    }

    public ThemeInfo getTheme() {
        return mTheme;
    }

    public String getUserId() {
        return mUserId;
    }
}
