/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
