/*
 * Turns a JSON object holding a "resourceInfos" array into a list of ResourceInfo entries, each
 * paired with a UserMetadata built field by field from an optional nested "userMetadata" object.
 * The array and each entry's "resourceUrl" are read with the get forms, while every metadata key
 * is read with opt forms, so absent metadata keys fall back to whatever defaults the wrapper's opt
 * methods return. The entries are gathered in a fresh list, which is attached through the setter
 * once the whole array has been read.
 */
package cn.norvavio.sdk.skin.model;

import cn.norvavio.util.json.JSONException;
import cn.norvavio.util.json.JsonArrayWrapper;
import cn.norvavio.util.json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public class ResourceInfoList {
    /**
     * Package-private and null until setResourceInfos runs; after a successful parse it holds a
     * list, which is empty when the array has no elements.
     */
    List<ResourceInfo> resourceInfos;

    public static ResourceInfoList parseFromJson (JsonObjectWrapper object) throws JSONException {
        ResourceInfoList resourceInfoList = new ResourceInfoList();
        JsonArrayWrapper jArray = object.getJSONArray("resourceInfos");
        int length = jArray.length();
        List<ResourceInfo> list = new ArrayList<>();
        for (int i=0; i<length; i++) {
            // The cast assumes every array element is an object wrapper; any other element type
            // fails with ClassCastException and aborts the whole parse, so no partial list is
            // returned.
            JsonObjectWrapper jsonObjectWrapper = (JsonObjectWrapper) jArray.get(i);
            ResourceInfo resourceInfo = new ResourceInfo();
            resourceInfo.setResourceUrl(jsonObjectWrapper.getString("resourceUrl"));
            JsonObjectWrapper um = jsonObjectWrapper.optJSONObject("userMetadata");
            // Created even when "userMetadata" is absent, so every parsed ResourceInfo carries a
            // non-null UserMetadata, empty in that case.
            UserMetadata userMetadata = new UserMetadata();
            if (um != null) {
                userMetadata.setId(um.optString("id"));
                userMetadata.setName(um.optString("name"));
                // Keys are matched exactly as written here in lowercase, e.g. "innername" feeds
                // setInnerName; a payload key spelled any other way is not read and the field gets
                // optString's default instead.
                userMetadata.setInnerName(um.optString("innername"));
                userMetadata.setTag(um.optString("tag"));
                userMetadata.setCategory(um.optString("category"));
                userMetadata.setRemarks(um.optString("remarks"));
                userMetadata.setDesc(um.optString("desc"));
                userMetadata.setThumbnail(um.optString("thumbnail"));
                // previews arrives as one ';'-separated string, e.g. "a.png;b.png" becomes the
                // list ["a.png", "b.png"]; when it is null or empty setPreviews is never called
                // and the field keeps UserMetadata's own default.
                String previews = um.optString("previews");
                if (previews != null && !previews.isEmpty()) {
                    // String.split drops trailing empty strings but keeps leading ones: "a;b;"
                    // gives ["a", "b"], while ";a" gives ["", "a"].
                    String[] split = previews.split(";");
                    List<String> strings = new ArrayList<>();
                    for (String str : split) {
                        strings.add(str);
                    }
                    userMetadata.setPreviews(strings);
                }
                userMetadata.setUrl(um.optString("url"));
                // Numeric fields use optInt and optLong, so a missing or non-numeric value yields
                // the wrapper's default number rather than an exception.
                userMetadata.setClientVersion(um.optInt("clientversion"));
                userMetadata.setChannel(um.optString("channel"));
                userMetadata.setType(um.optInt("type"));
                userMetadata.setCreateTime(um.optLong("createtime"));
                userMetadata.setModifyTime(um.optLong("modifytime"));
                userMetadata.setMd5(um.optString("md5"));
                userMetadata.setInvalid(um.optInt("invalid"));
                userMetadata.setThemeVersion(um.optInt("themeversion"));
                userMetadata.setStatusBarTranslucent(um.optInt("statusbartranslucent"));
                userMetadata.setBackgroundUseImage(um.optInt("backgrounduseimage"));
                userMetadata.setFillingColor1(um.optString("fillingcolor1"));
                userMetadata.setFillingColor2(um.optString("fillingcolor2"));
                userMetadata.setFillingColor3(um.optString("fillingcolor3"));
                userMetadata.setFillingColor4(um.optString("fillingcolor4"));
                userMetadata.setFillingColor5(um.optString("fillingcolor5"));
                userMetadata.setFillingColor6(um.optString("fillingcolor6"));
                userMetadata.setFillingColor7(um.optString("fillingcolor7"));
                userMetadata.setFillingColor8(um.optString("fillingcolor8"));
                userMetadata.setFillingColor9(um.optString("fillingcolor9"));
                userMetadata.setFillingColor10(um.optString("fillingcolor10"));
                userMetadata.setFillingColor11(um.optString("fillingcolor11"));
                userMetadata.setFillingColor12(um.optString("fillingcolor12"));
                userMetadata.setFillingColor13(um.optString("fillingcolor13"));
                userMetadata.setFillingColor14(um.optString("fillingcolor14"));
                userMetadata.setFillingColor15(um.optString("fillingcolor15"));
                userMetadata.setTxtColor1(um.optString("txtcolor1"));
                userMetadata.setTxtColor2(um.optString("txtcolor2"));
                userMetadata.setTxtColor3(um.optString("txtcolor3"));
                userMetadata.setTxtColor4(um.optString("txtcolor4"));
                userMetadata.setTxtColor5(um.optString("txtcolor5"));
            }
            // Attached on every iteration, with or without a metadata object in the source.
            resourceInfo.setUserMetadata(userMetadata);
            list.add(resourceInfo);
        }
        resourceInfoList.setResourceInfos(list);
        return resourceInfoList;
    }

    public List<ResourceInfo> getResourceInfos() {
        return resourceInfos;
    }

    public void setResourceInfos(List<ResourceInfo> resourceInfos) {
        this.resourceInfos = resourceInfos;
    }
}
