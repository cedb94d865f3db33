/*
 * Plain holder for a note's id, title, summary, modified time, version, count and key, read and
 * written through getters and setters. Every field except key is package-private, so classes in
 * this package can also set them directly. No field has an initializer, so each starts as null or
 * zero.
 */
package cn.norvavio.note.core;

public class NoteInfo {
    String id;
    String title;
    String summary;
    long modifiedTime;
    int version;
    int count;
    private String key;

    public String getTitle() {
        return title;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getVersion() {
        return version;
    }

    public int getCount() {
        return count;
    }

    public String getKey() {
        return key;
    }

}
