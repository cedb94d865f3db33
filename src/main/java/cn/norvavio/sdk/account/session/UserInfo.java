/*
 * Turns a user profile JSON object into UserInfo. It reads the top-level account fields and the
 * role array, then the nested extends.profile object for hobbies, job and contact details. A
 * missing nested object leaves its fields at their defaults: empty strings, 0 and empty lists. The
 * instance exposes userId, nickname, and picture, which comes from pic.
 */
package cn.norvavio.sdk.account.session;

import cn.norvavio.util.json.JSONException;
import cn.norvavio.util.json.JsonArrayWrapper;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.util.ArrayList;

public class UserInfo {

    public final String nickname;
    public final String userId;
    public final String picture;

    public UserInfo(String userid, String email, long companyid, String phonenumber, String status,
                    String firstname, String lastname, String nickname, String country, String city,
                    String address, String postal, String contactPhone, String contactName,
                    long regTime, ArrayList<String> roles, String loginMode, String pic,
                    String sex, long birthTime, String jobTitle, String job, ArrayList<String> hobbies) {

        this.userId = userid;
        this.nickname = nickname;
        this.picture = pic;
    }

    public static UserInfo fromJson(JsonObjectWrapper obj) throws JSONException {

        String userid = obj.optString("userid");
        String email = obj.optString("email");
        long companyId = obj.optLong("companyid");
        String phonenumber = obj.optString("phonenumber");
        String status = obj.optString("status");
        String firstname = obj.optString("firstname");
        String lastname = obj.optString("lastname");
        String nickname = obj.optString("nickname");
        String country = obj.optString("country");
        String city = obj.optString("city");
        String address = obj.optString("address");
        String postal = obj.optString("postal");
        // The contact fields start empty and are filled only from extends.profile, never from the
        // top level.
        String contact_phone = "";
        String contact_name = "";
        long regTime = obj.optLong("regtime");
        ArrayList<String> roles = new ArrayList<String>();

        // role is optional; each element is read with optString, so the roles list always holds
        // strings.
        JsonArrayWrapper roles_arr = obj.optJSONArray("role");
        if (roles_arr != null) {
            for (int i = 0; i < roles_arr.length(); i++) {
                roles.add((roles_arr.optString(i)));
            }
        }

        String loginMode = "";
        String sex = "";
        long birthTime = 0;
        String jobTitle = "";
        String job = "";
        ArrayList<String> hobbies = new ArrayList<String>();
        //获取拓展字段
        JsonObjectWrapper extends_obj = obj.optJSONObject("extends");
        // Without extends, loginMode and every profile field keep their defaults. With extends but
        // no profile, only loginMode is read.
        if (extends_obj != null) {
            loginMode = extends_obj.optString("loginmode");
            JsonObjectWrapper profile_obj = extends_obj.optJSONObject("profile");
            if (profile_obj != null) {
                //获取爱好
                JsonArrayWrapper hobbies_arr = profile_obj.optJSONArray("hobbies");
                if (hobbies_arr != null) {
                    for (int i = 0; i < hobbies_arr.length(); i++) {
                        hobbies.add((hobbies_arr.optString(i)));
                    }
                }
                //获取工作头衔
                jobTitle = profile_obj.optString("job_title");
                //获取工作
                job = profile_obj.optString("job");
                //birthTime
                birthTime = profile_obj.optLong("birth_time");
                //contact_phone
                contact_phone = profile_obj.optString("contact_phone");
                //contact_name
                contact_name = profile_obj.optString("contact_name");
            }
        }

        String pic = obj.optString("pic");
        // sex is read from the top-level object, not from the profile.
        sex = obj.optString("sex");
        // The constructor takes many String and long parameters by position, so swapping two of
        // them, such as contact_phone and contact_name, still compiles; this argument order must
        // match the parameter list exactly.
        UserInfo user = new UserInfo(userid, email, companyId, phonenumber, status, firstname,
                lastname, nickname, country, city, address, postal, contact_phone, contact_name,
                regTime, roles, loginMode, pic, sex,
                birthTime, jobTitle, job, hobbies);

        // company_name and monthcard_expiretime are not constructor parameters and are passed
        // through the setters after construction.
        String company_name = obj.optString("company_name");
        user.setCompanyName(company_name);
        long monthcard_expiretime = obj.optLong("monthcard_expiretime");
        user.setMonthCardExpireTime(monthcard_expiretime);
        return user;
    }

    public void setMonthCardExpireTime(long monthcard_expiretime) {
    }

    public void setCompanyName(String company_name) {
    }
}
