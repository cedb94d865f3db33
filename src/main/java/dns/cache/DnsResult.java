/*
 * Parses a lookup response object with "ips", "proxy" and "proxy_ips" arrays into three lists.
 * Parsing is best effort: on a JSONException the stack trace is printed and entries added before
 * the failure are kept. So a missing "proxy" array still leaves ips filled, while proxies and
 * proxyIps stay empty.
 */
package dns.cache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsResult {
    public List<String> ips = new ArrayList<String>();
    public List<String> proxyIps = new ArrayList<String>();
    /**
     * Holds only the "proxy" entries that contain ":", such as host:port.
     */
    public List<String> proxies = new ArrayList<String>();

    /**
     * Never returns null; every list starts empty and stays so if its array is missing.
     */
    public static DnsResult parse(String json) {
        DnsResult result = new DnsResult();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray ips = root.getJSONArray("ips");
            for(int i = 0; i < ips.length(); ++i){
                result.ips.add((String)ips.get(i));
            }
            JSONArray proxies = root.getJSONArray("proxy");
            for(int i = 0; i < proxies.length(); ++i){
                String proxy = (String)proxies.get(i);
                if (proxy.contains(":")) {
                    result.proxies.add(proxy);
                }
            }
            JSONArray proxyIps = root.getJSONArray("proxy_ips");
            for(int i = 0; i < proxyIps.length(); ++i){
                result.proxyIps.add((String)proxyIps.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
