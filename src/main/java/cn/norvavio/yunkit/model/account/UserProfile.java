/*
 * Holds an account's profile, read from a JSON layout with two levels. Most fields sit at the top
 * level, while login mode, job, birthday, hobbies and contact details sit under "extends" and its
 * "profile" object. The JSON constructor gathers the nested values into locals first, so each
 * final field is assigned once, and then reads the top-level keys. toJsonObject writes the same
 * nesting back. Every field except pic is final, so changing any other field needs a new instance.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends YunData {
    private static final long serialVersionUID = 5458850341222578730L;

    @Expose
    @SerializedName("userid")
    public final String userid;
    @Expose
    @SerializedName("email")
    public final String email;
    @Expose
    @SerializedName("companyid")
    public final long companyid;
    @Expose
    @SerializedName("phonenumber")
    public final String phonenumber;
    @Expose
    @SerializedName("status")
    public final String status;
    @Expose
    @SerializedName("firstname")
    public final String firstname;
    @Expose
    @SerializedName("lastname")
    public final String lastname;
    @Expose
    @SerializedName("nickname")
    public final String nickname;
    @Expose
    @SerializedName("country")
    public final String country;
    @Expose
    @SerializedName("city")
    public final String city;
    @Expose
    @SerializedName("province")
    public final String province;
    @Expose
    @SerializedName("address")
    public final String address;
    @Expose
    @SerializedName("postal")
    public final String postal;
    @Expose
    @SerializedName("contact_phone")
    public final String contact_phone;
    @Expose
    @SerializedName("contact_name")
    public final String contact_name;
    @Expose
    @SerializedName("regtime")
    public final long regtime;
    @Expose
    @SerializedName("role")
    public final ArrayList<String> role;
    @Expose
    @SerializedName("loginmode")
    public final String loginmode;
    @Expose
    @SerializedName("pic")
    public String pic;
    @Expose
    @SerializedName("gender")
    public final String gender;
    @Expose
    @SerializedName("birthday")
    public final long birthday;
    @Expose
    @SerializedName("job_title")
    public final String job_title;
    @Expose
    @SerializedName("job")
    public final String job;
    @Expose
    @SerializedName("hobbies")
    public final ArrayList<String> hobbies;

    public UserProfile(String userid, String email, long companyid, String phonenumber, String status,
                       String firstname, String lastname, String nickname, String country, String city,
                       String province, String address, String postal, String contact_phone, String contact_name,
                       long regtime, ArrayList<String> role, String loginmode, String pic, String gender,
                       long birthday, String job_title, String job, ArrayList<String> hobbies) {
        super(emptyJson);
        this.userid = userid;
        this.email = email;
        this.companyid = companyid;
        this.phonenumber = phonenumber;
        this.status = status;
        this.firstname = firstname;
        this.lastname = lastname;
        this.nickname = nickname;
        this.country = country;
        this.city = city;
        this.province = province;
        this.address = address;
        this.postal = postal;
        this.contact_phone = contact_phone;
        this.contact_name = contact_name;
        this.regtime = regtime;
        this.role = role;
        this.loginmode = loginmode;
        this.pic = pic;
        this.gender = gender;
        this.birthday = birthday;
        this.job_title = job_title;
        this.job = job;
        this.hobbies = hobbies;
    }

    /**
     * Top-level scalars come from opt reads, so missing keys give "" for strings and 0 for numbers
     * rather than errors.
     */
    public UserProfile(JSONObject json) throws JSONException {
        super(json);
        // Roles are copied in array order, and an absent array gives an empty list rather than
        // null.
        ArrayList<String> role = new ArrayList<>();
        JSONArray tmpArray = json.optJSONArray("role");
        if (tmpArray != null) {
            for (int i = 0; i < tmpArray.length(); i++) {
                role.add(tmpArray.optString(i));
            }
        }
        // These defaults apply when "extends" is absent: empty strings, birthday 0 and an empty
        // hobby list, so none of these fields is null after JSON parsing.
        String loginmode = "";
        String job_title = "";
        String job = "";
        long birthday = 0;
        ArrayList<String> hobbies = new ArrayList<>();
        String contact_phone = "";
        String contact_name = "";

        JSONObject extend = json.optJSONObject("extends");
        if (extend != null) {
            loginmode = extend.optString("loginmode");

            // Once "extends" exists, its "profile" object is required, and getJSONObject throws
            // JSONException if it is missing.
            JSONObject profile = extend.getJSONObject("profile");
            JSONArray hobbyArray = profile.optJSONArray("hobbies");
            if (hobbyArray != null) {
                for (int i = 0; i < hobbyArray.length(); i++) {
                    hobbies.add(hobbyArray.optString(i));
                }
            }
            job_title = profile.optString("job_title");
            job = profile.optString("job");
            // A missing birth_time gives 0 from optLong.
            birthday = profile.optLong("birth_time");
            // Unlike the other profile reads, getString throws when contact_phone or contact_name
            // is missing, so both must be present whenever "extends" is.
            contact_phone = profile.getString("contact_phone");
            contact_name = profile.getString("contact_name");
        }

        this.userid = json.optString("userid");
        this.email = json.optString("email");
        this.companyid = json.optLong("companyid");
        this.phonenumber = json.optString("phonenumber");
        this.status = json.optString("status");
        this.firstname = json.optString("firstname");
        this.lastname = json.optString("lastname");
        this.nickname = json.optString("nickname");
        this.country = json.optString("country");
        this.city = json.optString("city");
        this.province = json.optString("province");
        this.address = json.optString("address");
        this.postal = json.optString("postal");
        this.contact_phone = contact_phone;
        this.contact_name = contact_name;
        this.regtime = json.optLong("regtime");
        this.role = role;
        this.loginmode = loginmode;
        this.pic = json.optString("pic");
        // The gender field is read from the "sex" key, and toJsonObject writes it back under
        // "sex".
        this.gender = json.optString("sex");
        this.birthday = birthday;
        this.job_title = job_title;
        this.job = job;
        this.hobbies = hobbies;
    }

    /**
     * Writes the same layout the parser reads, including extends.profile, so output can be parsed
     * again.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Roles are written in list order as a JSON array under "role".
            JSONArray modeArray = new JSONArray();
            for (String str : role) {
                modeArray.put(str);
            }
            json.put("role", modeArray);

            json.put("userid", userid);
            json.put("email", email);
            json.put("companyid", companyid);
            json.put("phonenumber", phonenumber);
            json.put("status", status);
            json.put("firstname", firstname);
            json.put("lastname", lastname);
            json.put("nickname", nickname);
            json.put("country", country);
            json.put("city", city);
            json.put("province", province);
            json.put("address", address);
            json.put("postal", postal);
            json.put("regtime", regtime);
            json.put("pic", pic);
            json.put("sex", gender);

            // extends0 holds the nested block; the name avoids clashing with the Java keyword
            // extends.
            JSONObject extends0 = new JSONObject();
            JSONObject profile = new JSONObject();
            JSONArray array = new JSONArray();
            for (String str : hobbies) {
                array.put(str);
            }
            // Written under the source key names, so for example birthday goes to "birth_time",
            // matching what the constructor reads.
            profile.put("birth_time", birthday);
            profile.put("job", job);
            profile.put("job_title", job_title);
            profile.put("hobbies", array);
            profile.put("contact_phone", contact_phone);
            profile.put("contact_name", contact_name);
            extends0.put("profile", profile);
            extends0.put("loginmode", loginmode);
            json.put("extends", extends0);
        } catch (JSONException e) {
            // Returns null instead of throwing, so callers must check the result.
            return null;
        }
        return json;
    }
}
