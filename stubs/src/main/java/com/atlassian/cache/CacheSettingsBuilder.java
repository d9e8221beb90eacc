/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private boolean remote;
    private boolean replicateViaCopy;
    private boolean replicateAsynchronously;
    private Long expireAfterAccessMillis;

    public CacheSettingsBuilder remote() {
        remote = true;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        replicateViaCopy = true;
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        replicateAsynchronously = true;
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(remote, replicateViaCopy, replicateAsynchronously, expireAfterAccessMillis);
    }
}
