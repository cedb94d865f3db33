/*
 * Declares a settings lookup that returns string, boolean or map values with a caller-supplied
 * default, plus an enum of setting keys. BaseInfo and DataInfo read app identity values through
 * getString.
 */
package cn.norvavio.apm.common.core;

import java.util.HashMap;

public interface IDynamicConfig {
    String getString(String key, String defaultValue);
    boolean getBoolean(String key, boolean defaultValue);
    HashMap<String, String> getMap(String key, HashMap<String, String> defaultValue);

    /**
     * Callers pass name() as the key, so renaming a constant changes the key that is looked up.
     */
    enum CommonConfigEnum {
        // 配置项的名称用作查询的键
        config_account_id,
        config_app_version,        // app version
        config_app_id,            // app id
        config_abi_type,        // abi type
        config_client_type,        // client type
        config_build_uuid,         // build uuid
        config_device_id,        // device ID
        config_debug_model,
        config_channel,
        config_business,
        config_global_id,
        config_extra_param,     // 额外参数
    }
}
