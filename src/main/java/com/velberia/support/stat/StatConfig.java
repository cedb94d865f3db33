/*
 * Holds the settings handed to StatAgent.init: Context, app key, channel and account ids, debug
 * flag, collect mode and a map of app parameters. The nested Builder collects the same values,
 * with Normal as the default collect mode. Its build method passes them to the constructor, which
 * copies the parameters into a map owned by the config. The string getters turn null into an empty
 * string. setDebug on either class also switches LogUtil output.
 */
package com.velberia.support.stat;

import android.content.Context;

import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计配置，StatConfig对象必须设置Context
 */
public class StatConfig {
    /**
     * Android 软件上下文
     */
    private Context mContext;
    /**
     * 应用标识
     */
    private String mAppKey;
    /**
     * 账号Id
     */
    private String mAccountId;
    /**
     * 渠道标识
     */
    private String mChannelId;
    /**
     * 是否调试，用于控制SDK的日志打印
     */
    private boolean mDebug;
    /**
     * 收集模式，分为普通和严格
     */
    private CollectMode collectMode;
    private Map<String, Object> mAppPrams;

    public StatConfig(Context context, String appKey, String channelId, String accountId, boolean debug, Map<String, Object> appParams, CollectMode collectMode) {
        mContext = context;
        mAppKey = appKey;
        mChannelId = channelId;
        mAccountId = accountId;
        mDebug = debug;
        // At this point in the constructor mAppPrams is always null, so a new HashMap is created.
        // The caller's entries are copied in, which means later changes to the Builder's map do
        // not reach this config.
        if (mAppPrams == null) {
            mAppPrams = new HashMap<>();
        }
        if (!Utils.isEmpty(appParams)) {
            mAppPrams.putAll(appParams);
        }
        this.collectMode = collectMode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getChannelId() {
        // Null becomes "", so callers such as the channel fallback in init never get null back.
        return mChannelId == null ? "" : mChannelId;
    }

    public String getAppKey() {
        return mAppKey == null ? "" : mAppKey;
    }

    public Context getContext() {
        return this.mContext;
    }

    /**
     * Unlike the string getters, this returns null when the constructor was given a null mode.
     */
    public CollectMode getCollectMode() {
        return this.collectMode;
    }

    public String getAccountId() {
        return mAccountId == null ? "" : mAccountId;
    }

    public boolean getDebug() {
        return this.mDebug;
    }

    /**
     * Returns the live map, so any change a caller makes goes straight into the config.
     */
    public Map<String, Object> getAppParams() {
        return mAppPrams;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public void setAppParam(String key, Object value) {
        // A repeated key overwrites the earlier value.
        mAppPrams.put(key, value);
    }

    public void setAppParams(Map<String, ? extends Object> params) {
        if (!Utils.isEmpty(params)) {
            mAppPrams.putAll(params);
        }
    }

    public void setChannelId(String id) {
        mChannelId = id;
    }

    public void setCollectMode(CollectMode mode) {
        collectMode = mode;
    }

    /**
     * 设置调试模式，打印信息
     *
     * @see LogUtil
     */
    public void setDebug(boolean debug) {
        // Switches LogUtil output as well as setting the stored flag.
        LogUtil.setOut(debug);
        this.mDebug = debug;
    }

    public static class Builder {
        /**
         * 非空
         */
        private Context context;

        private String appKey;

        private String accountId;

        private String channelId;
        /**
         * 默认普通模式
         */
        private CollectMode collectMode = CollectMode.Normal;
        /**
         * 默认false
         */
        private boolean debug;
        /**
         * App参数
         */
        private Map<String, Object> mAppPrams = new HashMap<String, Object>();

        public StatConfig build() {
            // The constructor takes channelId before accountId, which is not the order of the
            // Builder's fields, so swapping these arguments would mix up the two ids.
            return new StatConfig(context, appKey, channelId, accountId, debug, mAppPrams, collectMode);
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setAppKey(String key) {
            this.appKey = key;
            return this;
        }

        public Builder setAppParam(String key, Object value) {
            mAppPrams.put(key, value);
            return this;
        }

        public Builder setAppParams(Map<String, ? extends Object> params) {
            if (!Utils.isEmpty(params)) {
                mAppPrams.putAll(params);
            }
            return this;
        }

        public Builder setChannelId(String id) {
            this.channelId = id;
            return this;
        }

        public Builder setCollectMode(CollectMode mode) {
            this.collectMode = mode;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setDebug(boolean debug) {
            // LogUtil output changes as soon as this setter runs, before build or init are called.
            LogUtil.setOut(debug);
            this.debug = debug;
            return this;
        }
    }
}
