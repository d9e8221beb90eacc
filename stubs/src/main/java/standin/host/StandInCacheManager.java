/*
 * Stand-in for Atlassian Cache on a single node: in-memory caches by name. Replication settings
 * have no other node to act on; entries idle longer than expireAfterAccess are dropped.
 */
package standin.host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInCacheManager implements CacheManager {
    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, ignored -> new MemoryCache<>(loader, settings.expireAfterAccessMillis()));
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;
        private final Long expireAfterAccessMillis;

        private MemoryCache(CacheLoader<K, V> loader, Long expireAfterAccessMillis) {
            this.loader = loader;
            this.expireAfterAccessMillis = expireAfterAccessMillis;
        }

        @Override
        public V get(K key) {
            final long now = System.currentTimeMillis();
            final Entry<V> entry = entries.get(key);
            if (entry != null && (expireAfterAccessMillis == null || now - entry.accessedAt() < expireAfterAccessMillis)) {
                entries.put(key, new Entry<>(entry.value(), now));
                return entry.value();
            }
            entries.remove(key);
            final V loaded = loader == null ? null : loader.load(key);
            if (loaded != null) {
                put(key, loaded);
            }
            return loaded;
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, new Entry<>(value, System.currentTimeMillis()));
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        private record Entry<V>(V value, long accessedAt) {}
    }
}
