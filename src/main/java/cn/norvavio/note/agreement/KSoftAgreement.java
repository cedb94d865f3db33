/*
 * Serializable record of one agreement: a numeric id, a name, a display name, content, diff text
 * and a version string.
 */
package cn.norvavio.note.agreement;

import java.io.Serializable;

public class KSoftAgreement implements Serializable {

    private String content;

    private String diff;

    private int id;

    private String name;

    private String displayname;

    private String version;

    /**
     * Leaves every field at its default: the strings are null and the id is zero.
     */
    public KSoftAgreement() {
    }

    /**
     * Arguments come in the order id, name, displayname, content, diff, version, which is not the
     * order the fields are declared in.
     */
    public KSoftAgreement(int id, String name, String displayname, String content, String diff, String version) {
        this.id = id;
        this.name = name;
        this.displayname = displayname;
        this.content = content;
        this.diff = diff;
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public String getDiff() {
        return diff;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }


}
