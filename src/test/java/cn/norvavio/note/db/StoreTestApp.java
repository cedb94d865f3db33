/*
 * A minimal AppBase subclass that Robolectric uses as the Application for the store tests, with
 * empty overrides for the abstract members.
 */
package cn.norvavio.note.db;

import cn.norvavio.note.base.AppBase;

/**
 * The bare Application base the store reaches through AppBase.getInstance().
 */
public class StoreTestApp extends AppBase {
    /**
     * Left empty so that creating the Application does nothing beyond what AppBase itself does.
     */
    @Override
    protected void onAppReady() {
    }

    @Override
    public String getAppKey() {
        return "";
    }

    @Override
    public String getAppId() {
        return "";
    }

    @Override
    public String getAppVersion() {
        return "";
    }

    @Override
    public String getChannelName() {
        return "";
    }
}
