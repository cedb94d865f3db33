package localcloud;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Part of the local cloud stand-in (see LocalCloudServer): what one user has on the cloud. Each
 * area keeps its own state here under its own class, made on first use.
 */
public final class UserSpace {
    public final String userId;
    private final Map<Class<?>, Object> parts = new HashMap<>();

    UserSpace(String userId) {
        this.userId = userId;
    }

    public synchronized <T> T get(Class<T> type, Supplier<T> create) {
        Object part = parts.get(type);
        if (part == null) {
            part = create.get();
            parts.put(type, part);
        }
        return type.cast(part);
    }
}
