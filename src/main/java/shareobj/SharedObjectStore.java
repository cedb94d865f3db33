/*
 * Holds keyed Bundles in one process-wide singleton, backed by a ConcurrentHashMap so that
 * concurrent calls need no extra locking.
 */
package shareobj;

import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects that KShareObjProvider shares between the app's processes, by key; they live as long
 * as the provider's process.
 */
public class SharedObjectStore {
    private static final SharedObjectStore INSTANCE = new SharedObjectStore();

    /**
     * ConcurrentHashMap rejects null values, which is why put turns a null into a removal.
     */
    private final ConcurrentHashMap<String, Bundle> objects = new ConcurrentHashMap<>();

    public static SharedObjectStore getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for a key that was never stored or has been removed.
     */
    public Bundle get(String key) {
        return objects.get(key);
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Bundle value) {
        if (value == null) {
            objects.remove(key);
        } else {
            objects.put(key, value);
        }
    }

    /**
     * Returns the removed Bundle, or null if the key was absent.
     */
    public Bundle remove(String key) {
        return objects.remove(key);
    }
}
