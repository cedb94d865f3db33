/*
 * Marks an operation as cancelled: isCancelled reports true for every instance, which carries only
 * a reason.
 */
package cn.norvavio.yunkit.exception;

public class YunCancelException extends YunException {

    public YunCancelException(String reason) {
        super(reason);
    }

    @Override
    public boolean isCancelled() {
        return true;
    }
}
