/*
 * Models a cloud-privileges reply: a result string and a nested Privileges object that holds one
 * CloudPrivilege per feature, each mapped from its JSON key by Gson. toString nests the entries'
 * own toString output, so printing the outer object prints every privilege with its four values.
 */
package cn.norvavio.yunkit.model.account;

import cn.norvavio.yunkit.model.YunData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudPrivileges extends YunData {

    @Expose
    @SerializedName("result")
    private String mResult;

    /**
     * Null when the reply has no privileges key; toString then prints null.
     */
    @Expose
    @SerializedName("privileges")
    private Privileges mPrivileges;


    /**
     * Quotes the result string but not the nested object.
     */
    @Override
    public String toString() {
        return "CloudPrivileges{"
                + "mResult='" + mResult + '\''
                + ", mPrivileges=" + mPrivileges
                + '}';
    }

    /**
     * Unlike the outer class and CloudPrivilege, this does not extend YunData; it only groups the
     * entries found under the privileges key.
     */
    public static class Privileges {

        //云空间实体
        @Expose
        @SerializedName("cloud_space")
        private CloudPrivilege cloudSpace;

        //上传文件大小实体
        //filesize_limit
        @Expose
        @SerializedName("filesize_limit")
        private CloudPrivilege filesizeLimit;

        //secretFolder
        @Expose
        @SerializedName("secret_folder")
        private CloudPrivilege secretFolder;

        //分享有效期
        @Expose
        @SerializedName("share_days")
        private CloudPrivilege shareDays;

        //下载提速privilege数量
        @Expose
        @SerializedName("download_speed_up")
        private CloudPrivilege downloadSpeedUp;


        //智能同步privilege数量
        @Expose
        @SerializedName("smart_sync")
        private CloudPrivilege smartSync;


        //团队数量
        @Expose
        @SerializedName("team_number")
        private CloudPrivilege teamNumber;

        //团队成员数量
        @Expose
        @SerializedName("team_member_number")
        private CloudPrivilege teamMemberNumber;


        /**
         * toString prints this under the label mGroupMemberNumber rather than its field name.
         */
        @Expose
        @SerializedName("user_free_group_member_number")
        private CloudPrivilege userFreeGroupMemberNumber;

        /**
         * toString prints this as mGroupNumber.
         */
        @Expose
        @SerializedName("user_free_group_number")
        private CloudPrivilege userFreeGroupNumber;


        /**
         * toString prints this first, because it follows its own order rather than the declaration
         * order.
         */
        @Expose
        @SerializedName("full_text_search")
        private CloudPrivilege fullTextSearch;

        //文件打包下载
        @Expose
        @SerializedName("batch_download")
        private CloudPrivilege batchDownload;

        //历史版本
        @Expose
        @SerializedName("history_version")
        private CloudPrivilege historyVersion;

        //在线解压
        @Expose
        @SerializedName("extract_online")
        private CloudPrivilege extractOnline;

        //回收站
        @Expose
        @SerializedName("recycle_bin_gt7")
        private CloudPrivilege recycleBinGt7;

        /**
         * Labels carry an m prefix, and some differ from the field, as recycleBinGt7 prints as
         * mRecyclerBinGt. An entry missing from the JSON prints as null.
         */
        @Override
        public String toString() {
            return "Privileges{"
                    + "mFullTextSearch=" + fullTextSearch
                    + ", mBatchDownload=" + batchDownload
                    + ", mHistoryVersion=" + historyVersion
                    + ", mExtractOnline=" + extractOnline
                    + ", mSecretFolder=" + secretFolder
                    + ", mDownloadSpeedUp=" + downloadSpeedUp
                    + ", mShareDays=" + shareDays
                    + ", mSmartSync=" + smartSync
                    + ", mCloudSpace=" + cloudSpace
                    + ", mFileSizeLimit=" + filesizeLimit
                    + ", mTeamNumber=" + teamNumber
                    + ", mTeamMemberNumber=" + teamMemberNumber
                    + ", mGroupMemberNumber=" + userFreeGroupMemberNumber
                    + ", mGroupNumber=" + userFreeGroupNumber
                    + ", mRecyclerBinGt=" + recycleBinGt7
                    + '}';
        }
    }


}
