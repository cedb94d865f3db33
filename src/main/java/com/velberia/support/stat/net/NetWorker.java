/*
 * Entry point for sending a NetReq: request optionally rewrites the url's domain, then hands it to
 * one shared NetCore and returns its NetResp, or null after logging any failure.
 * requestNetworkDateTime returns a server's Date header time, or 0 on failure.
 */
package com.velberia.support.stat.net;

import com.velberia.support.stat.net.dns.DNSWorker;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.Utils;

public class NetWorker {

    private final static NetCore mCore = new NetCore();

    private NetWorker() {

    }

    /**
     * Replaces url with DNSWorker's result and sets Host to the original host, which NetCore's SNI
     * factory then uses.
     */
    private void checkTransDomain(NetReq req) {
        if (req.transDomain) {
            req.url = DNSWorker.getInstance().transUrlDomain(req.url);
            LogUtil.d("after trans domain url is: {}", new Object[]{req.url});
            final String host = req.getHost();
            if (!Utils.isEmpty(host)) {
                req.setHeads("Host", host);
            }
        }
    }

    public static NetWorker getInstance() {
        return InstanceHolder.sInstance;
    }

    public NetResp request(NetReq req) {
        NetResp resp = null;
        try {
            checkTransDomain(req);
            resp = mCore.doReq(req);
        } catch (Throwable e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        }
        return resp;
    }

    public long requestNetworkDateTime(String websiteUrl) {
        try {
            return mCore.getWebsiteDatetime(websiteUrl);
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e, new Object[0]);
        }

        return 0;
    }

    private static final class InstanceHolder {
        private static NetWorker sInstance = new NetWorker();

        private InstanceHolder() {

        }
    }
}
