/*
 * parse ignores its argument and always returns a new, empty AccountIps.
 */
package app.note.api.model;

import cn.norvavio.util.json.JsonObjectWrapper;

/**
 * Reply of the account-ips request; its content is not read.
 */
public class AccountIps {

    public static AccountIps parse(JsonObjectWrapper obj) {
        return new AccountIps();
    }
}
