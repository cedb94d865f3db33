/*
 * Holds the login-status reply: result and reason text, user and company ids, login mode, the plus
 * and company-account flags, and the account count. Gson fills each field from its annotated key.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginStatusInfo extends YunData {


    /**
     * Only matters for Java serialization, where changing it makes instances serialized earlier
     * unreadable.
     */
    private final static long serialVersionUID = -2708519308620577777L;
    @Expose
    @SerializedName("result")
    public String result;
    @Expose
    @SerializedName("msg")
    public String msg;
    @Expose
    @SerializedName("reason")
    public String reason;
    @Expose
    @SerializedName("userid")
    public String userid;
    @Expose
    @SerializedName("companyid")
    public String companyid;
    @Expose
    @SerializedName("loginmode")
    public String loginmode;
    @Expose
    @SerializedName("is_plus")
    public boolean isPlus;
    //是否为企业账号
    @Expose
    @SerializedName("is_company_account")
    public boolean isCompanyAccount;
    @Expose
    @SerializedName("current_companyid")
    public String currentCompanyId;
    @Expose
    @SerializedName("account_num")
    public int accountNum;

    /**
     * msg and reason are left out of this output, and accountNum is labelled by its JSON key,
     * account_num.
     */
    @Override
    public String toString() {
        return "LoginStatusInfo{"
                + "result='" + result + '\''
                + ", userid='" + userid + '\''
                + ", companyid='" + companyid + '\''
                + ", loginmode='" + loginmode + '\''
                + ", isPlus=" + isPlus
                + ", isCompanyAccount=" + isCompanyAccount
                + ", currentCompanyId='" + currentCompanyId + '\''
                + ", account_num=" + accountNum
                + '}';
    }
}
