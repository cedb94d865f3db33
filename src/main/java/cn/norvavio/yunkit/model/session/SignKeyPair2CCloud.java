/*
 * Extends cookie signing with fixed client identification headers taken from the shared SdkContext
 * device info.
 */
package cn.norvavio.yunkit.model.session;

import cn.norvavio.yunkit.DeviceInfo;
import cn.norvavio.yunkit.SdkContext;

import http.GroupMenuDialog;
import http.MigrationResultHandler;

public class SignKeyPair2CCloud extends SignCookie {
    public SignKeyPair2CCloud(Session session) {
        super(session);
    }

    @Override // cn.norvavio.yunkit.model.session.SignCookie, cn.norvavio.yunkit.model.session.SignKeyPair
    public void sign(MigrationResultHandler migrationResultHandler, GroupMenuDialog groupMenuDialog, String str) {
        // The cookie and CSRF headers from the parent are added first; the headers below are set
        // afterwards.
        super.sign(migrationResultHandler, groupMenuDialog, str);
        DeviceInfo deviceInfo = SdkContext.getInstance().getDeviceInfo();
        // Derived from the GroupMenuDialog argument by the inherited getContentType.
        String contentType = getContentType(groupMenuDialog);
        // For example, a device version of 1.2 gives the client-ver value Android-1.2.
        String str2 = "Android-" + SdkContext.getInstance().getDeviceInfo().getVersion();
        migrationResultHandler.setHeader("Content-Type", contentType);
        migrationResultHandler.setHeader("AppId", "yun-share-mo");
        migrationResultHandler.setHeader("DeviceId", deviceInfo.getDeviceId());
        migrationResultHandler.setHeader("Client-Type", "wps-android");
        migrationResultHandler.setHeader("client-ver", str2);
    }
}
