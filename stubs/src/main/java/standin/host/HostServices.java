/* Stand-in for the host's OSGi service registry: the services the stand-in Jira exports, by type. */
package standin.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostServices {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private HostServices() {}

    static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    /** The service registered for the type; a type nobody exports fails like a missing OSGi import. */
    public static <T> T lookup(Class<T> type) {
        final Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("No host service exported for " + type.getName());
        }
        return type.cast(service);
    }
}
