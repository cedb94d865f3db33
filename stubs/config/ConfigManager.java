package config;

/**
 * Stand-in for the vendor's remote configuration service (the "report content" entries, the sync
 * size limit). It holds no configuration: every lookup answers null, so the callers use their
 * built-in defaults.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private final ConfigData configs = new ConfigData();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public ConfigData getConfigs() {
        return configs;
    }
}
