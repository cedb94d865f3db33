/*
 * Holds one parsed resource entry, its URL plus the UserMetadata built for it, in plain mutable
 * fields with no validation, filled by ResourceInfoList.parseFromJson.
 */
package cn.norvavio.sdk.skin.model;

public class ResourceInfo {
    private String resourceUrl;
    private UserMetadata userMetadata;

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public UserMetadata getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(UserMetadata userMetadata) {
        this.userMetadata = userMetadata;
    }
}
