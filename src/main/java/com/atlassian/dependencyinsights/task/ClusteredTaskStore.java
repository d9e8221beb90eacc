package com.atlassian.dependencyinsights.task;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Atlassian-Cache-backed store. Values are stored as serialized snapshots, not live references, so nothing here
 * assumes identity sharing across nodes.
 */
public final class ClusteredTaskStore implements TaskStore {
    private static final Logger LOG = LoggerFactory.getLogger(ClusteredTaskStore.class);
    private static final String LATEST_KEY = "latest";
    private static final String CANCEL_PREFIX = "cancel:";

    private final Cache<String, byte[]> statusCache;
    private final Cache<String, Boolean> cancelCache;

    public ClusteredTaskStore(final CacheManager cacheManager, final String cacheBaseName) {
        // Remote caches replicated by copy and asynchronously; idle entries expire after an hour.
        final CacheSettings settings = new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .replicateAsynchronously()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
        // Both caches share settings; the base name keeps them distinct from other caches in the
        // cluster.
        statusCache = cacheManager.getCache(cacheBaseName + ".status", null, settings);
        cancelCache = cacheManager.getCache(cacheBaseName + ".cancel", null, settings);
    }

    /** Stores a serialized copy of the status as the latest snapshot. */
    @Override
    public void save(final TaskStatus status) {
        // Only one snapshot is kept, so each save overwrites whatever task was stored before.
        statusCache.put(LATEST_KEY, serialize(status));
    }

    /** Returns the latest snapshot, or {@code null} when none is stored. */
    @Override
    public TaskStatus latest() {
        final byte[] bytes = statusCache.get(LATEST_KEY);
        if (bytes == null) {
            return null;
        }
        try {
            // A snapshot written by an incompatible class version fails here rather than at the
            // caller.
            return (TaskStatus) deserialize(bytes);
        } catch (final IOException | ClassNotFoundException | ClassCastException e) {
            // Treat an unreadable snapshot as missing and let the next save replace it.
            LOG.warn("Discarding an unreadable task status; reporting no task instead", e);
            // Removing the entry stops every later read from logging the same failure.
            statusCache.remove(LATEST_KEY);
            return null;
        }
    }

    /** Writes a cluster-wide cancellation marker for the task. */
    @Override
    public void requestCancel(final String taskId) {
        // Markers are never removed here; they expire after an idle hour like the status.
        cancelCache.put(CANCEL_PREFIX + taskId, Boolean.TRUE);
    }

    /** Checks the shared cache for a cancellation marker for the task. */
    @Override
    public boolean isCancelRequested(final String taskId) {
        // A missing or expired marker reads as null and so counts as not canceled.
        return Boolean.TRUE.equals(cancelCache.get(CANCEL_PREFIX + taskId));
    }

    /**
     * Serializing on save means a later change to the caller's object cannot alter the stored
     * snapshot.
     */
    private static byte[] serialize(final Object value) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(value);
        } catch (final IOException e) {
            throw new UncheckedIOException("Unable to serialize task snapshot", e);
        }
        return buffer.toByteArray();
    }

    private static Object deserialize(final byte[] bytes) throws IOException, ClassNotFoundException {
        try (ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    /** Resolves snapshot classes against the bundle class loader first, then the default resolution. */
    private static final class ClassLoaderObjectInputStream extends ObjectInputStream {
        private static final ClassLoader BUNDLE_CLASS_LOADER = ClusteredTaskStore.class.getClassLoader();

        ClassLoaderObjectInputStream(final InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // The bundle loader goes first because the default resolution may not see plugin
                // classes such as TaskStatus; initialize=false avoids running static initializers.
                return Class.forName(desc.getName(), false, BUNDLE_CLASS_LOADER);
            } catch (final ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
