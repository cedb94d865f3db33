/*
 * Serializable pairing of a sign flag with a list of agreements; the two-argument constructor
 * stores the reference to the given list.
 */
package cn.norvavio.note.agreement;

import java.io.Serializable;
import java.util.List;

/**
 * 用来记录当前用户未签署的协议
 */
public class UserUnSignLocalRecord implements Serializable {

    private boolean sign;
    private List<KSoftAgreement> agreements;

    /**
     * Leaves sign false and the list null.
     */
    public UserUnSignLocalRecord() {

    }

    public UserUnSignLocalRecord(boolean sign, List<KSoftAgreement> agreements) {
        this.sign = sign;
        this.agreements = agreements;
    }

    public List<KSoftAgreement> getAgreements() {
        return agreements;
    }


}
