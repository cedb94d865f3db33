/*
 * Holds one skin's fields as plain values, set one at a time and never read through a method. The
 * class has setters only, so values leave only through reflection: Gson reads the private fields
 * directly when it serializes this object. Any field never set keeps the Java default, null for
 * the strings and the list and 0 for the numbers, and that default is what the Gson output and the
 * ThemeInfo built from it carry.
 */
package cn.norvavio.sdk.skin.model;

import java.util.List;

/**
 * A skin's metadata as the skin list returns it. The fields carry the names of ThemeInfo's JSON,
 * so the service turns it into a ThemeInfo through Gson.
 */
public class UserMetadata {
    /**
     * Kept as a string; no format is checked here.
     */
    private String id;
    private String name;
    private String innerName;
    private String tag;
    private String category;
    private String remarks;
    private String desc;
    private String thumbnail;
    /**
     * Holds the list reference it was given, so later changes to the caller's list show up here
     * too.
     */
    private List<String> previews;
    private String url;
    /**
     * Stays 0 unless the list supplies a value.
     */
    private int clientVersion;
    private String channel;
    private int type;
    /**
     * The unit of this value and of modifyTime is not set by this class; both are stored exactly
     * as received.
     */
    private long createTime;
    private long modifyTime;
    /**
     * Stored as received; this class never compares it with any content.
     */
    private String md5;
    /**
     * An int like the other flag fields; no range is enforced, so any value the list sends is
     * kept.
     */
    private int invalid;
    private int themeVersion;
    /**
     * Kept as an int rather than a boolean, so the JSON value passes through with its numeric
     * form.
     */
    private int statusBarTranslucent;
    private int backgroundUseImage;
    /**
     * The fifteen filling colours and, further down, the five text colours are strings that are
     * not parsed here, so whatever colour format the list uses reaches ThemeInfo unchanged.
     */
    private String fillingColor1;
    private String fillingColor2;
    private String fillingColor3;
    private String fillingColor4;
    private String fillingColor5;
    private String fillingColor6;
    private String fillingColor7;
    private String fillingColor8;
    private String fillingColor9;
    private String fillingColor10;
    private String fillingColor11;
    private String fillingColor12;
    private String fillingColor13;
    private String fillingColor14;
    private String fillingColor15;
    /**
     * Same as the filling colours: stored as received text and not parsed.
     */
    private String txtColor1;
    private String txtColor2;
    private String txtColor3;
    private String txtColor4;
    private String txtColor5;

    /**
     * Each setter only assigns; none validates, and null is accepted for every object field.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInnerName(String innerName) {
        this.innerName = innerName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * No copy is made, so the list given here is the very one Gson later serializes.
     */
    public void setPreviews(List<String> previews) {
        this.previews = previews;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setClientVersion(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setInvalid(int invalid) {
        this.invalid = invalid;
    }

    public void setThemeVersion(int themeVersion) {
        this.themeVersion = themeVersion;
    }

    public void setStatusBarTranslucent(int statusBarTranslucent) {
        this.statusBarTranslucent = statusBarTranslucent;
    }

    public void setBackgroundUseImage(int backgroundUseImage) {
        this.backgroundUseImage = backgroundUseImage;
    }

    public void setFillingColor1(String fillingColor1) {
        this.fillingColor1 = fillingColor1;
    }

    public void setFillingColor2(String fillingColor2) {
        this.fillingColor2 = fillingColor2;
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

    public void setFillingColor10(String fillingColor10) {
        this.fillingColor10 = fillingColor10;
    }

    public void setFillingColor11(String fillingColor11) {
        this.fillingColor11 = fillingColor11;
    }

    public void setFillingColor12(String fillingColor12) {
        this.fillingColor12 = fillingColor12;
    }

    public void setFillingColor13(String fillingColor13) {
        this.fillingColor13 = fillingColor13;
    }

    public void setFillingColor14(String fillingColor14) {
        this.fillingColor14 = fillingColor14;
    }

    public void setFillingColor15(String fillingColor15) {
        this.fillingColor15 = fillingColor15;
    }

    public void setTxtColor1(String txtColor1) {
        this.txtColor1 = txtColor1;
    }

    public void setTxtColor2(String txtColor2) {
        this.txtColor2 = txtColor2;
    }

    public void setTxtColor3(String txtColor3) {
        this.txtColor3 = txtColor3;
    }

    public void setTxtColor4(String txtColor4) {
        this.txtColor4 = txtColor4;
    }

    public void setTxtColor5(String txtColor5) {
        this.txtColor5 = txtColor5;
    }
}
