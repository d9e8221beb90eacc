/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.cache;

/** Computes the value of a key missing from a cache. */
@FunctionalInterface
public interface CacheLoader<K, V> {
    V load(K key);
}
