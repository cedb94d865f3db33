/*
 * Collects string ids in insertion order alongside a total that is set separately. joinIds passes
 * the ids, with a comma separator, to HttpUtils.join.
 */
package cn.norvavio.yunkit.model.upload;

import app.util2.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class IdList {
    private long total = 0;
    private List<String> data = new ArrayList<String>();

    public String joinIds() {
        String[] arr = new String[data.size()];
        arr = data.toArray(arr);
        return HttpUtils.join(',', arr);
    }

    public void handleValue(String value) {
    }

    public void handleError(String errorMsg) {
    }

    /**
     * total is independent of the ids added, so getTotal returns the value set here, not the list
     * size.
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public void addId(String id) {
        data.add(id);
    }

    public long getTotal() {
        return total;
    }
}
