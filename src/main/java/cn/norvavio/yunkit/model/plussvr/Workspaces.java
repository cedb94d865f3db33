/*
 * Models the workspace list reply in two ways: the Expose and SerializedName annotations let Gson
 * map JSON keys onto the fields, and the JSONObject constructors fill the same fields by hand. The
 * top-level constructor reads the scalar values, wraps new_view, and turns each companies entry
 * into a CompanyInfo. Each CompanyInfo in turn builds its CorpIcon and an optional read-only list
 * of ViewStatus values.
 */
package cn.norvavio.yunkit.model.plussvr;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workspaces extends YunData {

    @Expose
    @SerializedName("companies")
    public List<CompanyInfo> companies;

    @Expose
    @SerializedName("new_view")
    public NewView newView;

    @Expose
    @SerializedName("workspace")
    public long workspace;

    @Expose
    @SerializedName("workspace_activity_time")
    public long workspaceActivityTime;

    public static class CompanyInfo {
        @Expose
        @SerializedName("id")
        public long companyId;

        @Expose
        @SerializedName("file_corp_icon")
        public CorpIcon corpIcon;

        @Expose
        @SerializedName("logo")
        public String logo;

        @Expose
        @SerializedName("name")
        public String name;

        @Expose
        @SerializedName("role_id")
        public int roleId;

        @Expose
        @SerializedName("view_status")
        private List<ViewStatus> viewStatuses;

        public static class CorpIcon {
            @Expose
            @SerializedName("default_url")
            public String defaultUrl;

            @Expose
            @SerializedName("is_default_corp_icon")
            public boolean defaultCorpIcon;

            @Expose
            @SerializedName("openness")
            public int openness;

            @Expose
            @SerializedName("saturation")
            public int saturation;

            public CorpIcon(JSONObject jSONObject) {
                // A null object leaves every field at its Java default: a null url, false, and
                // zero for both ints.
                if (jSONObject == null) {
                    return;
                }
                defaultUrl = jSONObject.optString("default_url");
                defaultCorpIcon = jSONObject.optBoolean("is_default_corp_icon");
                openness = jSONObject.optInt("openness");
                saturation = jSONObject.optInt("saturation");
            }

        }

        public static class ViewStatus {

            @SerializedName("reason")
            @Expose
            private String reason;

            @SerializedName("status")
            @Expose
            private String status;

            public ViewStatus(String status, String reason) {
                this.status = status;
                this.reason = reason;
            }
        }

        /**
         * Requires a non-null object; missing scalar keys fall back to 0 or an empty string
         * through the opt getters.
         */
        public CompanyInfo(JSONObject jSONObject) {
            this.companyId = jSONObject.optLong("id");
            this.logo = jSONObject.optString("logo");
            this.name = jSONObject.optString("name");
            this.roleId = jSONObject.optInt("role_id");
            this.corpIcon = new CorpIcon(jSONObject.optJSONObject("file_corp_icon"));
            JSONArray jSONArray = jSONObject.optJSONArray("view_status");
            // When view_status is absent, viewStatuses stays null rather than empty; elements that
            // are not objects are skipped, and the result is wrapped read-only.
            if (jSONArray != null) {
                List linkedList = new LinkedList();
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject optJSONObject = jSONArray.optJSONObject(i);
                    if (optJSONObject != null) {
                        linkedList.add(new ViewStatus(optJSONObject.optString("status"), optJSONObject.optString("reason")));
                    }
                }
                this.viewStatuses = Collections.unmodifiableList(linkedList);
            }
        }
    }

    public static class NewView {
        @Expose
        @SerializedName("value")
        public boolean enabled;

        public NewView(JSONObject jSONObject) {
            // Without a new_view object, enabled stays false.
            if (jSONObject == null) {
                return;
            }
            this.enabled = jSONObject.optBoolean("value");
        }

    }

    public Workspaces(JSONObject jSONObject) throws JSONException {
    super(jSONObject);
    // Missing numeric keys read as 0 through optLong.
    this.workspace = jSONObject.optLong("workspace");
    this.workspaceActivityTime = jSONObject.optLong("workspace_activity_time");
    this.newView = new NewView(jSONObject.optJSONObject("new_view"));
    JSONArray optJSONArray = jSONObject.optJSONArray("companies");
    // companies is always a non-null list, empty when the key is missing.
    this.companies = new LinkedList();
    if (optJSONArray != null) {
        int length = optJSONArray.length();
        for (int i = 0; i < length; i++) {
            // getJSONObject throws JSONException if any element is not an object, which aborts the
            // whole constructor.
            this.companies.add(new CompanyInfo(optJSONArray.getJSONObject(i)));
        }
    }
}
}
