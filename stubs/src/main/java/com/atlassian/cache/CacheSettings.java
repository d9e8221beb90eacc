/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.cache;

/**
 * How a cache behaves. Remote, replicated caches matter only in a cluster; expireAfterAccessMillis is
 * null when entries never expire.
 */
public record CacheSettings(boolean remote, boolean replicateViaCopy, boolean replicateAsynchronously,
        Long expireAfterAccessMillis) {}
