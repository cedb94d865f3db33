/*
 * Subclasses AppBase with an empty onAppReady and fixed identity values: a null app key, the id
 * "note", a version and a channel.
 */
package cn.norvavio.note.me;

import cn.norvavio.note.base.AppBase;

/**
 * Test host for screens whose job has nothing to do with the app start: the real AppBase start,
 * without the app's own init steps.
 */
public class HostApp extends AppBase {
    @Override
    protected void onAppReady() {
    }

    @Override
    public String getAppKey() {
        return null;
    }

    @Override
    public String getAppId() {
        return "note";
    }

    @Override
    public String getAppVersion() {
        return "1.8.9";
    }

    @Override
    public String getChannelName() {
        return "cn00569";
    }
}
