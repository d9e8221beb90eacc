/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
