package cn.norvavio.yunkit.api.account;

public class AccountApiWithOption extends AccountApiBase {
    public AccountApiWithOption() {
        // default
    }

    /**
     * The flag is ignored, so both constructors build the same object.
     */
    public AccountApiWithOption(boolean needKeyPair) {
        // the flag is not used
    }
}
