/*
 * Holds an issue type, a branch and a derived type, which BusInfo uses to remap analysis types.
 */
package cn.norvavio.apm.common.data;

public class ApiTypeBean {
    public int issueType;
    public int typeBranch;
    public int type;

    public ApiTypeBean(int type) {
        // A branch of -1 keeps the derived type equal to the given type.
        this(type, -1, type);
    }

    public ApiTypeBean(int type, int branch) {
        // The derived type is type minus branch, so 7 and 2 give type 5.
        this(type, branch, type - branch);
    }

    public ApiTypeBean(int issueType, int typeBranch, int type) {
        this.issueType = issueType;
        this.typeBranch = typeBranch;
        this.type = type;
    }
}
