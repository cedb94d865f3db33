/*
 * Holds one resolved entry: a domain, its addresses as one ";"-separated string, and a ttl. The
 * ttl is in seconds after a fetch or read, but absolute milliseconds once written to the cache.
 * toString and fromJson share the same one-element JSON array form, so a cached record reads back.
 */
package dns.cache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsRecord {
    public String ip;
    public String domain;
    public long ttl;

    public DnsRecord() {}
    public DnsRecord(String domain, String ip, long ttl) {
        this.domain = domain;
        this.ip = ip;
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        // Produces text such as [{"ip":"a;b", "domain": "d", "ttl": 123}].
        String result = String.format("[{\"ip\":\"%s\", \"domain\": \"%s\", \"ttl\": %d}]", ip, domain, ttl);
        return result;
    }

    /**
     * Returns null on a JSONException, e.g. a missing field or an empty array; elements after the
     * first are ignored.
     */
    public static DnsRecord fromJson(String content) {
        DnsRecord ret;
        try {
            JSONArray array = new JSONArray(content);
            JSONObject item = (JSONObject)array.get(0);
            ret = new DnsRecord(item.getString("domain"), item.getString("ip"), item.getLong("ttl"));
        } catch (JSONException e) {
            ret = null;
        }
        return ret;
    }
}
