/*
 * Mutable, serializable record of one agreement's id, name and version, whether it is signed, and
 * a link URL. All fields are filled through setters.
 */
package cn.norvavio.note.agreement;

import java.io.Serializable;

public class LocalSignAgreementInfo implements Serializable {

    private int agreementId;

    private String agreementName;

    private String agreementVersion;

    /**
     * Starts false, and setSign overwrites it.
     */
    private boolean sign = false;

    private String linkUrl;

    public int getAgreementId() {
        return agreementId;
    }

    public String getAgreementName() {
        return agreementName;
    }

    public String getAgreementVersion() {
        return agreementVersion;
    }

    /**
     * These setters accept any value, null strings included, without validation.
     */
    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public void setAgreementName(String agreementName) {
        this.agreementName = agreementName;
    }

    public void setAgreementVersion(String agreementVersion) {
        this.agreementVersion = agreementVersion;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }


}
