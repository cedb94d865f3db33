/*
 * Serializable result that holds a result string and an array of accepted agreement ids, and
 * checks whether an id is among them.
 */
package cn.norvavio.note.agreement;

import java.io.Serializable;

public class AgreeSignResult implements Serializable {

    private String result;

    private int[] accepted_ids;

    public boolean hasAcceptedIds() {
        return accepted_ids != null && accepted_ids.length > 0;
    }

    /**
     * Scans the array in order and returns false when it is null or empty.
     */
    public boolean containsAcceptedId(int agreeId) {
        if (hasAcceptedIds()) {
            for (int acceptId : accepted_ids) {
                if (agreeId == acceptId) {
                    return true;
                }
            }
        }
        return false;
    }


}
