/*
 * Holds one report item: a numeric type, a tag, a JSON content body, an attached extra and an
 * upload status. It is a plain holder with getters and setters, and toString renders the tag,
 * type, key and content for logging.
 */
package cn.norvavio.apm.common.core.report;

import org.json.JSONObject;

import extra.IssueExtra;

public class Issue {
    // 上报状态
    public enum IssueDealStatus {
        issue_report,
        // 上报成功
        upload_success,
    }

    private IssueDealStatus dealStatus;
    private int type;
    private JSONObject content;
    private String key;
    private String tag;
    private IssueExtra extra;

    /**
     * Only this constructor and the two-argument one set dealStatus. Issue(int) and
     * Issue(JSONObject) leave it null, so getDealStatus can return null.
     */
    public Issue() {
        dealStatus = IssueDealStatus.issue_report;
    }

    public Issue(int type) {
        this.type = type;
    }

    public Issue(int type, IssueDealStatus status) {
        this.type = type;
        this.dealStatus = status;
    }

    public Issue(JSONObject content) {
        this.content = content;
    }

    public JSONObject getContent() {
        return content;
    }

    public IssueDealStatus getDealStatus() {
        return dealStatus;
    }

    public String getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public void setExtra(IssueExtra info) {
        extra = info;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Null content prints as an empty string, while a null tag or key prints as null. For
        // example: tag[null]type[1];key[null];content[].
        String contentStr = content != null ? content.toString() : "";
        return String.format("tag[%s]type[%d];key[%s];content[%s]", tag, type, key, contentStr);
    }
}
