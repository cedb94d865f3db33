/*
 * Singleton flag lookup whose isEnabled reports every key as enabled.
 */
package dns.cache;

public class FeatureFlags {
    private static FeatureFlags INSTANCE = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(String key) {
        return true;
    }

}
