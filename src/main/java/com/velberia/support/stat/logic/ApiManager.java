/*
 * Fetches the remote dynamic configuration and uploads event batches. A fetch posts a JSON
 * description of the app, the network and the stored config versions to the dynamic URL plus the
 * app key. It retries until HTTP 200 or until the attempts run out, then hands the body to
 * DynamicParamParser, falling back to the copy cached in preferences when nothing came back. Each
 * fetch stores its time so checkRequestDynamicParamsIfNecessary can refetch once per local day or
 * when no send URLs are known. sendEventData encrypts, Base64-encodes and posts a payload,
 * reporting success only on HTTP 200.
 */
package com.velberia.support.stat.logic;

import android.content.Context;
import android.util.Base64;

import com.velberia.support.stat.StatConfig;
import com.velberia.support.stat.config.Constants;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.encrypt.AESCoder;
import com.velberia.support.stat.intercept.InterceptionHolder;
import com.velberia.support.stat.logic.dynamic.DynamicParamParser;
import com.velberia.support.stat.logic.dynamic.DynamicStore;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.logic.task.ExecutorPool;
import com.velberia.support.stat.net.NetReq;
import com.velberia.support.stat.net.NetResp;
import com.velberia.support.stat.net.NetWorker;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.NetUtils;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.net.URL;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * ApiManager.java.
 * 
 */
public class ApiManager {

    /**
     * 存放动态配置的sp指针.
     */
    public static final String DYNAMIC_PARAMS_PREFERENCE_KEY = "stat_dynamic_param";

    private static final long REQ_PARAM_DELAY_TIME = 2 * 3600 * 1000;

    /**
     * Preference key holding the regulated time of the last fetch; zero or absent means no fetch
     * has finished yet.
     */
    private static final String LAST_REQ_DYNAMIC_TIME_KEY = "last_req_dynamic_key";

    /**
     * 请求参数重传次数.
     */
    private static final int REQ_PARAM_RETRY_COUNT = 3;

    /**
     * Runs synchronously on the caller's thread with one attempt, unlike reqDynamicParams, which
     * queues a three-attempt fetch on the pool.
     */
    public static void checkRequestDynamicParamsIfNecessary() {
        long lastReqTime = PreUtils.getLong(LAST_REQ_DYNAMIC_TIME_KEY, 0);

        // Does nothing until some fetch has recorded its time, so the daily check starts only
        // after a first fetch.
        if (lastReqTime <= 0) {
            return;
        }

        // day numbers in local time (86400000 ms per day)
        int date = (int) ((FrequentAgent.regulateTime() + TimeZone.getDefault().getRawOffset()) / 86400000L);
        // Adding the raw zone offset moves day boundaries to local midnight. With an offset of
        // 28,800,000 ms, 17:00 UTC becomes 01:00 local and gets the next day number.
        int lastDate = (int) ((lastReqTime + TimeZone.getDefault().getRawOffset()) / 86400000L);

        boolean hasUrl = FrequentAgent.mSendUrl != null && !Utils.isEmpty(FrequentAgent.mSendUrl.urls);

        // Every fetch rewrites the stored time, so a second call on the same day with URLs present
        // does nothing.
        if (!hasUrl || date != lastDate) {
            LogUtil.d("check request url.");
            doReqDynamicParams(1);
        }
    }

    /**
     * Returns false only when both URLs parse and have non-empty, different hosts. Empty input,
     * unparsable URLs or a missing host count as a match, so no second request is made.
     */
    private static boolean compareDynamicUrlHost(String reqUrl, String storeUrl) {
        if (Utils.isEmpty(reqUrl) || Utils.isEmpty(storeUrl)) {
            return true;
        }
        try {
            URL reqUrlObject = new URL(reqUrl);
            URL storeUrlObject = new URL(storeUrl);
            String reqHost = reqUrlObject.getHost();
            String storeHost = storeUrlObject.getHost();
            if (!Utils.isEmpty(reqHost) && !Utils.isEmpty(storeHost) && !reqHost.equals(storeHost)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private static void doReqDynamicParams(int retryCount) {
        String dynamicUrlPrefix = FrequentAgent.getDynamicUrl();
        String data = retryReqDynamicParams(retryCount, dynamicUrlPrefix);
        parseParams(data);
        LogUtil.d("reqUrl is {}", dynamicUrlPrefix);
        LogUtil.d("storeUrl is {}", DynamicStore.getDynamicUrl());

        // DynamicStore's URL is read after parsing. If its host differs from the one just used,
        // the config is fetched again from that URL and parsed over the first result.
        if (!compareDynamicUrlHost(dynamicUrlPrefix, DynamicStore.getDynamicUrl())) {
            LogUtil.d("req dynamic url by response url");
            data = retryReqDynamicParams(retryCount, DynamicStore.getDynamicUrl());
            parseParams(data);
        }

        // Written even when every attempt failed, so a failed fetch still counts as today's fetch
        // for the daily check.
        PreUtils.putLong(LAST_REQ_DYNAMIC_TIME_KEY, FrequentAgent.regulateTime());
    }

    private static JSONObject dynamicParamBody(Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("appVersion", AndroidUtils.getVersionName(context));
            obj.put("channel", FrequentAgent.mConf.getChannelId());
            obj.put("guid", AndroidUtils.getGuid());
            obj.put("os", "android");
            obj.put("netType", NetUtils.getNetType(context));
            obj.put("sdkType", "android");
            obj.put("sdkVersion", "1.3.8");
            obj.put("abTestVersion", DynamicStore.getABTestVersion());
            obj.put("sendUrlVersion", DynamicStore.getSendUrlVersion());
            obj.put("transportControlVersion", DynamicStore.getUploadStrategyVersion());
            obj.put("eventsVersion", DynamicStore.getEventsVersion());
            DynamicParam.ABTestTag abTestTag = DynamicStore.getABTestContent();
            obj.put("abTestName", abTestTag == null ? "" : abTestTag.abTestName);
            obj.put("abTestGroupId", abTestTag == null ? "" : abTestTag.groupId);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
        return obj;
    }

    /**
     * A non-empty response is parsed and cached. An empty one re-parses the cached copy, passing
     * true instead of false as the parser's second argument.
     */
    private static void parseParams(String data) {
        if (!Utils.isEmpty(data)) {
            LogUtil.d("dynamic data is: {}", data);
            DynamicParamParser.parseParams(data, false);
            PreUtils.putString(DYNAMIC_PARAMS_PREFERENCE_KEY, data);
        } else {
            DynamicParamParser.parseParams(PreUtils.getString(DYNAMIC_PARAMS_PREFERENCE_KEY, ""), true);
        }
    }

    private static NetResp reqDynamicParams(String dynamicUrlPrefix) {
        StatConfig conf = FrequentAgent.mConf;
        if (conf == null) {
            return null;
        }
        Context context = conf.getContext();

        String url = dynamicUrlPrefix + FrequentAgent.mConf.getAppKey();

        NetReq sending = new NetReq(url, 2);
        sending.setHeads("Content-Type", "application/json");
        sending.body.setContent(dynamicParamBody(context).toString());
        LogUtil.d("request dynamic param is {}", sending.body.content);
        return NetWorker.getInstance().request(sending);
    }

    /**
     * Queues a fetch with up to REQ_PARAM_RETRY_COUNT attempts per URL. If the pool rejects the
     * task, the fetch is dropped with only a log line.
     */
    public static void reqDynamicParams() {
        try {
            ExecutorPool.execute(new Runnable() {

                @Override
                public void run() {
                    doReqDynamicParams(REQ_PARAM_RETRY_COUNT);
                }
            });
        } catch (RejectedExecutionException e) {
            LogUtil.e("too many tasks created on one time,task queue is full,e:{}", e.getMessage());
        }
    }

    private static String retryReqDynamicParams(int retryCount, String dynamicUrlPrefix) {
        NetResp resp = null;
        String data = "";

        // Stops on the first HTTP 200. A non-200 body is not returned below, so parseParams falls
        // back to the cached config.
        for (int i = 0; i < retryCount && (resp == null || resp.status != 200); i++) {
            resp = reqDynamicParams(dynamicUrlPrefix);
        }

        if (resp == null || resp.status != 200) {
            LogUtil.d("req dynamic data with ip.");
        }
        LogUtil.d("req dynamic data status is: {}", resp == null ? -1 : resp.status);

        // Only a 200 response yields content; otherwise the empty string tells parseParams to use
        // the cache. The interceptor still sees the URL and the possibly empty data.
        data = (resp == null || resp.status != 200) ? "" : resp.content;

        if (InterceptionHolder.getInstance().getInterception() != null) {
            InterceptionHolder.getInstance().getInterception().dynamicResponseData(dynamicUrlPrefix, data);
        }
        return data;
    }

    public static boolean sendEventData(String url, String data, boolean zip, String dwProtocol) {
        LogUtil.d("send url = {}, is gzip = {}", url, zip);

        LogUtil.d(data);

        if (InterceptionHolder.getInstance().getInterception() != null) {
            InterceptionHolder.getInstance().getInterception().beforeSendEventsData(url, data);
        }

        // Encrypts the default-charset bytes of data with the fixed AES key. The result is made
        // URL-safe Base64 without line breaks before it becomes the request body.
        byte[] encodeByte = AESCoder.encoder((data).getBytes(), Constants.AES_KEY);
        String encodeData = new String(Base64.encode(encodeByte, Base64.URL_SAFE | Base64.NO_WRAP));

        NetReq sendRequest = new NetReq(url, 2);
        sendRequest.setHeads("dw-protocol", dwProtocol);
        sendRequest.body.setContent(encodeData);
        sendRequest.body.setCompress(zip);
        NetResp result = NetWorker.getInstance().request(sendRequest);
        if (result != null && result.status == 200) {
            return true;
        }
        return false;
    }

}
