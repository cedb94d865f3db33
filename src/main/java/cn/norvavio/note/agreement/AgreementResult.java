/*
 * Serializable response that carries a result string and a list of agreements; hasAgreements is
 * false for a null or empty list.
 */
package cn.norvavio.note.agreement;

import java.io.Serializable;
import java.util.List;

public class AgreementResult implements Serializable {

    private List<KSoftAgreement> agreements;

    private String result;

    public List<KSoftAgreement> getAgreements() {
        return agreements;
    }

    public boolean hasAgreements() {
        return agreements != null && !agreements.isEmpty();
    }


}
