/*
 * Builds a lookup of named service settings from one JSON config object. The constructor runs
 * parse, which reads zone groups first, then creates each service and hands it the one shared
 * ZoneGroups instance. It then walks the applications and attaches each application's encryption
 * settings to the services that application names. Callers afterwards fetch a service by name with
 * getService.
 */
package cn.norvavio.yunkit.model.entry;

import cn.norvavio.yunkit.entry.EncryptionConfig;
import cn.norvavio.yunkit.entry.ServiceConfig;
import cn.norvavio.yunkit.entry.ZoneGroups;
import cn.norvavio.yunkit.exception.YunRSAException;
import cn.norvavio.yunkit.model.YunData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostEntryConfig extends YunData {

    /**
     * Overwritten by every application entry, so after parsing it holds the value from the last
     * one.
     */
    private long cacheControl;
    private Map<String, ServiceConfig> services = new ConcurrentHashMap<>();
    private String customDomain;
    private JSONObject mOriginJson;
    private ZoneGroups zoneGroups = new ZoneGroups();
    private String version;

    public HostEntryConfig(JSONObject json) throws YunRSAException, JSONException {
        parse(json);
    }

    private void applyApplications(JSONArray jSONArray) throws YunRSAException, JSONException {
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObject = jSONArray.getJSONObject(i);
            cacheControl = jSONObject.getLong("cacheControl");
            // Applications with no encryption object are skipped entirely, and their services list
            // is not read, so it may be absent.
            JSONObject jSONObject2 = jSONObject.optJSONObject("encryption");
            if (jSONObject2 != null) {
                // One EncryptionConfig instance is shared by every service this application lists;
                // names with no parsed service are ignored.
                EncryptionConfig encryptionConfig = new EncryptionConfig();
                encryptionConfig.parse(jSONObject2);
                JSONArray jSONArray2 = jSONObject.getJSONArray("services");
                for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                    ServiceConfig serviceConfig = this.services.get(jSONArray2.getString(i2));
                    if (serviceConfig != null) {
                        serviceConfig.setEncryption(encryptionConfig);
                    }
                }
            }
        }
    }

    private void parse(JSONObject jSONObject) throws YunRSAException, JSONException {
        this.mOriginJson = jSONObject;
        this.zoneGroups.parse(this.mOriginJson.optJSONArray("zoneGroups"));
        // Services must exist before applications run, since applyApplications looks them up by
        // name; a missing services or applications array makes getJSONArray throw.
        parseServices(jSONObject.getJSONArray("services"));
        this.version = this.mOriginJson.optString("version");
        applyApplications(jSONObject.getJSONArray("applications"));
        this.customDomain = jSONObject.optString("custom_domain");
    }

    private void parseServices(JSONArray jSONArray) throws JSONException {
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObject = jSONArray.getJSONObject(i);
            String string = jSONObject.getString("name");
            ServiceConfig serviceConfig = ServiceConfig.create();
            serviceConfig.parse(jSONObject);
            serviceConfig.setZoneGroups(this.zoneGroups);
            // A repeated name replaces the earlier entry.
            this.services.put(string, serviceConfig);
        }
    }

    /**
     * Returns null for a name that was never parsed.
     */
    public ServiceConfig getService(String str) {
        return this.services.get(str);
    }

}
