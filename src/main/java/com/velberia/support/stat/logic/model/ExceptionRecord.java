/*
 * Plain holder for one exception entry: first and latest times, stack text, count, key and row id.
 * The constructor stamps the app version, passing a null context when FrequentAgent has no
 * configuration.
 */
package com.velberia.support.stat.logic.model;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.utils.AndroidUtils;

public class ExceptionRecord {
    //异常
    public long mExceptionFirstTime;
    public long mExceptionCurrentTime;
    public String mExceptionStack;
    public String mExceptionExtend;
    public int mExceptionCount;
    public String mExceptionKey;
    public int id;
    public String mAppVersion;

    public ExceptionRecord() {
        mAppVersion = AndroidUtils.getVersionName(FrequentAgent.mConf == null ? null : FrequentAgent.mConf.getContext());
    }
}
