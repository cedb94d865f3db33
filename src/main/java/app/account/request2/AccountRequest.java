/*
 * Builds requests to the account service. Each one is signed with a single key pair, created once
 * from AccountConfig's access id and key. Each one also carries an explicit host header taken from
 * the base URL.
 */
package app.account.request2;

import app.account.AccountConfig;

import cn.norvavio.yunkit.model.session.SignKeyPair;

import java.net.MalformedURLException;
import java.net.URL;

public class AccountRequest extends BaseRequest {

    public final static SignKeyPair signKeyPair = new SignKeyPair(AccountConfig.getInstance().getAccessId(), AccountConfig.getInstance().getAccessKey());

    public AccountRequest(String url, int requestType) {
        super(url, signKeyPair, requestType);
        setHost(url);
    }

    private void setHost(String url) {
        String host = "account.office-cloud-cn.example";
        // One known base URL, matched ignoring case, maps to a fixed host. Any other URL uses its
        // own parsed host. If that URL is malformed, the default host assigned above is kept.
        if (!"https://account.office-cloud.example".equalsIgnoreCase(url)) {
            try {
                host = new URL(url).getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            host = "account.office-cloud.example";
        }
        putHeader("host", host);
    }
}
