/*
 * Holds one theme's description and colors, with JSON names that Gson maps through @SerializedName
 * and fields that match the t_theme columns. Every field carries @Expose, so a Gson set to skip
 * unexposed fields still handles all of them. Besides plain getters and setters, copyFrom
 * overwrites this object from another while letting the caller keep the local active flag and user
 * id. equals and hashCode treat two instances as the same theme whenever their ids match, even
 * though userId is also part of the table's key.
 */
package cn.norvavio.note.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ThemeInfo {

    /**
     * The only field equals and hashCode consult, and half of the t_theme key.
     */
    @Expose
    @SerializedName(value = "id")
    private String id;
    @Expose
    @SerializedName(value = "name")
    private String name;
    @Expose
    @SerializedName(value = "innerName")
    private String innerName;
    /**
     * tag, category, remarks and desc are plain strings carried between JSON and t_theme with no
     * handling in this class.
     */
    @Expose
    @SerializedName(value = "tag")
    private String tag;
    @Expose
    @SerializedName(value = "category")
    private String category;
    @Expose
    @SerializedName(value = "remarks")
    private String remarks;
    @Expose
    @SerializedName(value = "desc")
    private String desc;
    @Expose
    @SerializedName(value = "thumbnail")
    private String thumbnail;
    /**
     * fillingColor1 to fillingColor20 are twenty separate string fields, each stored in the
     * theme_filling_color_ column of the same number; copyFrom copies all twenty.
     */
    @Expose
    @SerializedName(value = "fillingColor1")
    private String fillingColor1;
    @Expose
    @SerializedName(value = "fillingColor2")
    private String fillingColor2;
    @Expose
    @SerializedName(value = "fillingColor3")
    private String fillingColor3;
    @Expose
    @SerializedName(value = "fillingColor4")
    private String fillingColor4;
    @Expose
    @SerializedName(value = "fillingColor5")
    private String fillingColor5;
    @Expose
    @SerializedName(value = "fillingColor6")
    private String fillingColor6;
    @Expose
    @SerializedName(value = "fillingColor7")
    private String fillingColor7;
    @Expose
    @SerializedName(value = "fillingColor8")
    private String fillingColor8;
    @Expose
    @SerializedName(value = "fillingColor9")
    private String fillingColor9;
    @Expose
    @SerializedName(value = "fillingColor10")
    private String fillingColor10;
    @Expose
    @SerializedName(value = "fillingColor11")
    private String fillingColor11;
    @Expose
    @SerializedName(value = "fillingColor12")
    private String fillingColor12;
    @Expose
    @SerializedName(value = "fillingColor13")
    private String fillingColor13;
    @Expose
    @SerializedName(value = "fillingColor14")
    private String fillingColor14;
    @Expose
    @SerializedName(value = "fillingColor15")
    private String fillingColor15;
    @Expose
    @SerializedName(value = "fillingColor16")
    private String fillingColor16;
    @Expose
    @SerializedName(value = "fillingColor17")
    private String fillingColor17;
    @Expose
    @SerializedName(value = "fillingColor18")
    private String fillingColor18;
    @Expose
    @SerializedName(value = "fillingColor19")
    private String fillingColor19;
    @Expose
    @SerializedName(value = "fillingColor20")
    private String fillingColor20;
    /**
     * txtColor1 to txtColor10 follow the same pattern with the theme_txt_color_ columns.
     */
    @Expose
    @SerializedName(value = "txtColor1")
    private String txtColor1;
    @Expose
    @SerializedName(value = "txtColor2")
    private String txtColor2;
    @Expose
    @SerializedName(value = "txtColor3")
    private String txtColor3;
    @Expose
    @SerializedName(value = "txtColor4")
    private String txtColor4;
    @Expose
    @SerializedName(value = "txtColor5")
    private String txtColor5;
    @Expose
    @SerializedName(value = "txtColor6")
    private String txtColor6;
    @Expose
    @SerializedName(value = "txtColor7")
    private String txtColor7;
    @Expose
    @SerializedName(value = "txtColor8")
    private String txtColor8;
    @Expose
    @SerializedName(value = "txtColor9")
    private String txtColor9;
    @Expose
    @SerializedName(value = "txtColor10")
    private String txtColor10;
    /**
     * A list here but one VARCHAR column in t_theme; the object holds whatever list reference it
     * was given, not a copy.
     */
    @Expose
    @SerializedName(value = "previews")
    private List<String> previews;
    /**
     * Like thumbnail, a plain string that nothing in this class reads or builds.
     */
    @Expose
    @SerializedName(value = "url")
    private String url;
    /**
     * Per the t_theme column comment, the client version the theme is compatible with;
     * getRequiredVersion reads this same field.
     */
    @Expose
    @SerializedName(value = "clientVersion")
    private int clientVersion;
    /**
     * Per the t_theme column comment, the channel, kept as a plain string.
     */
    @Expose
    @SerializedName(value = "channel")
    private String channel;
    /**
     * Per the t_theme column comment, the theme's type, held as an int.
     */
    @Expose
    @SerializedName(value = "type")
    private int type;
    /**
     * createTime and modifyTime are longs, stored in LONG columns of t_theme.
     */
    @Expose
    @SerializedName(value = "createTime")
    private long createTime;
    @Expose
    @SerializedName(value = "modifyTime")
    private long modifyTime;
    /**
     * The theme's MD5 as a string, per the t_theme column comment.
     */
    @Expose
    @SerializedName(value = "md5")
    private String md5;
    /**
     * invalid, statusBarTranslucent, backgroundUseImage and active are ints matching INT columns
     * whose comments describe yes-or-no states: whether the theme is invalid, whether the status
     * bar is translucent, whether the background uses an image, and whether the theme is in use.
     */
    @Expose
    @SerializedName(value = "invalid")
    private int invalid;
    /**
     * The theme's own version, separate from clientVersion; its JSON name is themeVersion.
     */
    @Expose
    @SerializedName(value = "themeVersion")
    private int themeVersion;
    @Expose
    @SerializedName(value = "statusBarTranslucent")
    private int statusBarTranslucent;
    @Expose
    @SerializedName(value = "backgroundUseImage")
    private int backgroundUseImage;
    /**
     * copyFrom takes this from the other object only when copyActive is true.
     */
    @Expose
    @SerializedName(value = "active")
    private int active;
    /**
     * Second half of the t_theme key; copyFrom takes it only when copyUserId is true, and equals
     * ignores it.
     */
    @Expose
    @SerializedName(value = "userId")
    private String userId;

    /**
     * Accessors appear in no fixed order; each getter or setter reads or writes exactly one field
     * with no checks.
     */
    public String getFillingColor9() {
        return fillingColor9;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getInnerName() {
        return innerName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getInvalid() {
        return invalid;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMd5() {
        return md5;
    }

    public void setTxtColor1(String txtColor1) {
        this.txtColor1 = txtColor1;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setTxtColor10(String txtColor10) {
        this.txtColor10 = txtColor10;
    }

    public String getName() {
        return name;
    }

    public void setTxtColor2(String txtColor2) {
        this.txtColor2 = txtColor2;
    }

    /**
     * Returns the held list itself, so changes a caller makes through it show in this object.
     */
    public List<String> getPreviews() {
        return previews;
    }

    public void setTxtColor3(String txtColor3) {
        this.txtColor3 = txtColor3;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setTxtColor4(String txtColor4) {
        this.txtColor4 = txtColor4;
    }

    public int getStatusBarTranslucent() {
        return statusBarTranslucent;
    }

    public void setTxtColor5(String txtColor5) {
        this.txtColor5 = txtColor5;
    }

    public String getTag() {
        return tag;
    }

    public void setTxtColor6(String txtColor6) {
        this.txtColor6 = txtColor6;
    }

    public int getThemeVersion() {
        return themeVersion;
    }

    public void setTxtColor7(String txtColor7) {
        this.txtColor7 = txtColor7;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setTxtColor8(String txtColor8) {
        this.txtColor8 = txtColor8;
    }

    public String getTxtColor1() {
        return txtColor1;
    }

    public void setTxtColor9(String txtColor9) {
        this.txtColor9 = txtColor9;
    }

    public String getTxtColor10() {
        return txtColor10;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTxtColor2() {
        return txtColor2;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTxtColor3() {
        return txtColor3;
    }

    public String getTxtColor4() {
        return txtColor4;
    }

    public String getTxtColor5() {
        return txtColor5;
    }

    public String getTxtColor6() {
        return txtColor6;
    }

    public String getTxtColor7() {
        return txtColor7;
    }

    public String getTxtColor8() {
        return txtColor8;
    }

    public String getTxtColor9() {
        return txtColor9;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Assigns each field of other to this one in turn. For example, copyFrom(fresh, false, false)
     * takes every description and color field from fresh while this object's active and userId
     * stay as they were. A null other throws NullPointerException on the first line.
     */
    public void copyFrom(ThemeInfo other, boolean copyActive, boolean copyUserId) {
        this.id = other.id;
        this.name = other.name;
        this.innerName = other.innerName;
        this.tag = other.tag;
        this.category = other.category;
        this.remarks = other.remarks;
        this.desc = other.desc;
        this.thumbnail = other.thumbnail;
        this.fillingColor1 = other.fillingColor1;
        this.fillingColor2 = other.fillingColor2;
        this.fillingColor3 = other.fillingColor3;
        this.fillingColor4 = other.fillingColor4;
        this.fillingColor5 = other.fillingColor5;
        this.fillingColor6 = other.fillingColor6;
        this.fillingColor7 = other.fillingColor7;
        this.fillingColor8 = other.fillingColor8;
        this.fillingColor9 = other.fillingColor9;
        this.fillingColor10 = other.fillingColor10;
        this.fillingColor11 = other.fillingColor11;
        this.fillingColor12 = other.fillingColor12;
        this.fillingColor13 = other.fillingColor13;
        this.fillingColor14 = other.fillingColor14;
        this.fillingColor15 = other.fillingColor15;
        this.fillingColor16 = other.fillingColor16;
        this.fillingColor17 = other.fillingColor17;
        this.fillingColor18 = other.fillingColor18;
        this.fillingColor19 = other.fillingColor19;
        this.fillingColor20 = other.fillingColor20;
        this.txtColor1 = other.txtColor1;
        this.txtColor2 = other.txtColor2;
        this.txtColor3 = other.txtColor3;
        this.txtColor4 = other.txtColor4;
        this.txtColor5 = other.txtColor5;
        this.txtColor6 = other.txtColor6;
        this.txtColor7 = other.txtColor7;
        this.txtColor8 = other.txtColor8;
        this.txtColor9 = other.txtColor9;
        this.txtColor10 = other.txtColor10;
        // Reference copy: both objects now name the same list, so adding to one adds to the other.
        this.previews = other.previews;
        this.url = other.url;
        this.clientVersion = other.clientVersion;
        this.channel = other.channel;
        this.type = other.type;
        this.createTime = other.createTime;
        this.modifyTime = other.modifyTime;
        this.md5 = other.md5;
        this.invalid = other.invalid;
        this.themeVersion = other.themeVersion;
        this.statusBarTranslucent = other.statusBarTranslucent;
        this.backgroundUseImage = other.backgroundUseImage;
        // Skipped when copyActive is false, leaving this object's in-use value untouched.
        if (copyActive) {
            this.active = other.active;
        }
        // Skipped when copyUserId is false, so this object stays under its own user id in the
        // t_theme key.
        if (copyUserId) {
            this.userId = other.userId;
        }
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Stores the reference; later changes to the caller's list show here.
     */
    public void setPreviews(List<String> previews) {
        this.previews = previews;
    }

    public int getBackgroundUseImage() {
        return backgroundUseImage;
    }

    public void setBackgroundUseImage(int backgroundUseImage) {
        this.backgroundUseImage = backgroundUseImage;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCategory() {
        return category;
    }

    public void setClientVersion(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getChannel() {
        return channel;
    }

    public void setInvalid(int invalid) {
        this.invalid = invalid;
    }

    public void setFillingColor1(String fillingColor1) {
        this.fillingColor1 = fillingColor1;
    }

    // Also read as the required client version.
    public int getRequiredVersion() {
        // Same field as getClientVersion, so setClientVersion changes both results.
        return clientVersion;
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public void setStatusBarTranslucent(int statusBarTranslucent) {
        this.statusBarTranslucent = statusBarTranslucent;
    }

    public void setFillingColor10(String fillingColor10) {
        this.fillingColor10 = fillingColor10;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setThemeVersion(int themeVersion) {
        this.themeVersion = themeVersion;
    }

    public void setFillingColor11(String fillingColor11) {
        this.fillingColor11 = fillingColor11;
    }

    public String getDesc() {
        return desc;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFillingColor12(String fillingColor12) {
        this.fillingColor12 = fillingColor12;
    }

    public String getFillingColor1() {
        return fillingColor1;
    }

    public void setFillingColor13(String fillingColor13) {
        this.fillingColor13 = fillingColor13;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass is never equal to a ThemeInfo even
        // with the same id.
        if (obj == null || obj.getClass() != ThemeInfo.class) {
            return false;
        }
        // The cast cannot fail after the exact class check above.
        ThemeInfo other = (ThemeInfo) obj;

        // Only ids decide: two themes with the same id but different user ids or colors are equal,
        // and two with null ids are equal too.
        if (id != null) {
            return id.equals(other.id);

        } else {
            return other.id == null;
        }
    }

    public String getFillingColor10() {
        return fillingColor10;
    }

    public void setFillingColor14(String fillingColor14) {
        this.fillingColor14 = fillingColor14;
    }

    public void setFillingColor15(String fillingColor15) {
        this.fillingColor15 = fillingColor15;
    }

    public void setFillingColor16(String fillingColor16) {
        this.fillingColor16 = fillingColor16;
    }

    public void setFillingColor17(String fillingColor17) {
        this.fillingColor17 = fillingColor17;
    }

    public void setFillingColor18(String fillingColor18) {
        this.fillingColor18 = fillingColor18;
    }

    public void setFillingColor19(String fillingColor19) {
        this.fillingColor19 = fillingColor19;
    }

    public String getFillingColor2() {
        return fillingColor2;
    }

    public void setFillingColor2(String fillingColor2) {
        this.fillingColor2 = fillingColor2;
    }

    public String getFillingColor11() {
        return fillingColor11;
    }

    public String getFillingColor12() {
        return fillingColor12;
    }

    public String getFillingColor13() {
        return fillingColor13;
    }

    public String getFillingColor14() {
        return fillingColor14;
    }

    public String getFillingColor15() {
        return fillingColor15;
    }

    public String getFillingColor16() {
        return fillingColor16;
    }

    public String getFillingColor17() {
        return fillingColor17;
    }

    public String getFillingColor18() {
        return fillingColor18;
    }

    public String getFillingColor19() {
        return fillingColor19;
    }

    public String getFillingColor20() {
        return fillingColor20;
    }

    public void setFillingColor20(String fillingColor20) {
        this.fillingColor20 = fillingColor20;
    }

    public void setFillingColor3(String fillingColor3) {
        this.fillingColor3 = fillingColor3;
    }

    public void setFillingColor4(String fillingColor4) {
        this.fillingColor4 = fillingColor4;
    }

    public void setFillingColor5(String fillingColor5) {
        this.fillingColor5 = fillingColor5;
    }

    public void setFillingColor6(String fillingColor6) {
        this.fillingColor6 = fillingColor6;
    }

    public void setFillingColor7(String fillingColor7) {
        this.fillingColor7 = fillingColor7;
    }

    public void setFillingColor8(String fillingColor8) {
        this.fillingColor8 = fillingColor8;
    }

    public void setFillingColor9(String fillingColor9) {
        this.fillingColor9 = fillingColor9;
    }

    /**
     * Changing the id changes equality and the hash, so an instance re-keyed while it sits in a
     * HashSet or as a HashMap key is no longer found there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getFillingColor3() {
        return fillingColor3;
    }

    public String getFillingColor4() {
        return fillingColor4;
    }

    public String getFillingColor5() {
        return fillingColor5;
    }

    public String getFillingColor6() {
        return fillingColor6;
    }

    public String getFillingColor7() {
        return fillingColor7;
    }

    public void setInnerName(String innerName) {
        this.innerName = innerName;
    }

    public String getFillingColor8() {
        return fillingColor8;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, 0 when null, which keeps equal objects on equal hashes as equals
        // requires.
        return id != null ? id.hashCode() : 0;
    }
}
