package com.atlassian.dependencyinsights.task;

import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs {@link MonitoredTask}s on a single background thread, exposing progress
 * (a percentage plus a message) and cancellation so callers can poll
 * {@link #last()} for the current status.
 *
 * <p>A new {@link #start} is refused while another task is in flight. Task status
 * is kept in a {@link TaskStore}, by default a cache-backed {@link ClusteredTaskStore}.
 * Cancellation is cooperative: the task observes it via
 * {@link MonitoredTask.Progress#isCanceled()}.
 */
@Component
public final class MonitoredTaskExecutor implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(MonitoredTaskExecutor.class);
    private static final String CACHE_BASE_NAME = "com.atlassian.dependencyinsights.monitored-task";

    /**
     * A single thread means at most one task body runs at a time. Daemon, so a queued task never
     * keeps the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dependency-insights-monitored-task");
        t.setDaemon(true);
        return t;
    });
    private final I18nResolver i18nResolver;
    private final TaskStore store;

    @Inject
    public MonitoredTaskExecutor(CacheManager cacheManager, I18nResolver i18nResolver) {
        this(new ClusteredTaskStore(cacheManager, CACHE_BASE_NAME), i18nResolver);
    }

    /** Uses the given store instead of a cache-backed one. */
    MonitoredTaskExecutor(TaskStore store, I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        this.store = store;
    }

    /**
     * Starts the task on the background thread.
     *
     * @throws IllegalStateException if another task is currently running
     */
    public synchronized TaskStatus start(MonitoredTask task) {
        // The guard reads the store, not the executor. A canceled task counts as finished, so a
        // new task may start while the old body still runs and then queues behind it.
        TaskStatus current = store.latest();
        if (current != null && !current.available && !current.canceled) {
            throw new IllegalStateException(i18nResolver.getText("dependency.insights.task.already.running"));
        }

        String id = UUID.randomUUID().toString();
        TaskKind kind = task.kind();
        TaskStatus initial = new TaskStatus(id, kind, 0, taskMessage(kind, "starting"), false, false, null, null);
        store.save(initial);
        // Saving before submitting keeps the initial status from overwriting an early progress
        // update made on the task thread.
        executor.submit(() -> run(id, task, kind));
        return initial;
    }

    /** The most recent task, or {@code null} if none has run yet. */
    public TaskStatus last() {
        return store.latest();
    }

    /**
     * Requests cancellation of the latest task and, if it has not finished yet, marks
     * it canceled. The running task observes the request through
     * {@link MonitoredTask.Progress#isCanceled()}.
     * Returns {@code null} if the latest task does not have the given id. If the
     * task has already finished, its final status is returned and left untouched.
     */
    public synchronized TaskStatus cancel(String id) {
        TaskStatus current = store.latest();
        if (current == null || !current.id.equals(id)) {
            return null;
        }
        // This is recorded even for a finished task. For a running task it stops further progress
        // saves and makes isCanceled() return true.
        store.requestCancel(id);
        if (current.available) {
            return current;
        }
        TaskStatus canceled = new TaskStatus(
                id, current.kind, current.progressPercentage, taskMessage(current.kind, "canceled"),
                true, true, null, Instant.now());
        store.save(canceled);
        return canceled;
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }

    private void run(String id, MonitoredTask task, TaskKind kind) {
        StoreBackedProgress progress = new StoreBackedProgress(id, kind);
        String error = null;
        try {
            task.run(progress);
        } catch (Throwable e) {
            // Falls back to the class name, e.g. "NullPointerException", when the exception has no
            // message.
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            LOG.error("Monitored task {} failed at {}%", id, progress.percentage, e);
        }
        // A cancel request wins over a thrown error. The message says canceled, but the error text
        // is still recorded.
        boolean canceled = store.isCancelRequested(id);
        String message = canceled
                ? taskMessage(kind, "canceled")
                : (error != null ? taskMessage(kind, "failed") : taskMessage(kind, "complete"));
        // A canceled task keeps its last reported percentage (not forced to 100);
        // otherwise the finished task reports 100.
        store.save(new TaskStatus(
                id, kind, canceled ? progress.percentage : 100, message, true, canceled, error, Instant.now()));
    }

    /**
     * Resolves the status wording for the task's kind. The analysis uses the
     * unprefixed {@code dependency.insights.task.*} keys; every other kind uses the
     * {@code dependency.insights.task.generic.*} variant.
     */
    private String taskMessage(TaskKind kind, String state) {
        String prefix = kind == TaskKind.ANALYSIS ? "" : "generic.";
        return i18nResolver.getText("dependency.insights.task." + prefix + state);
    }

    /** {@link MonitoredTask.Progress} that publishes each update into the task store. */
    private final class StoreBackedProgress implements MonitoredTask.Progress {
        private final String id;
        private final TaskKind kind;
        private volatile int percentage;

        StoreBackedProgress(String id, TaskKind kind) {
            this.id = id;
            this.kind = kind;
        }

        @Override
        public void update(int percentage, String message) {
            // Clamped to 0-100, e.g. 150 is stored as 100 and -5 as 0.
            this.percentage = Math.max(0, Math.min(100, percentage));
            // Once a cancel for this id has been requested, further progress must not
            // overwrite the stored canceled status. The check and the save hold the lock cancel()
            // holds, so a cancel cannot land between them.
            synchronized (MonitoredTaskExecutor.this) {
                if (!store.isCancelRequested(id)) {
                    store.save(new TaskStatus(id, kind, this.percentage, message, false, false, null, null));
                }
            }
        }

        @Override
        public boolean isCanceled() {
            // Interruption from close() via shutdownNow also counts as cancellation, but only when
            // called on the task thread.
            return store.isCancelRequested(id) || Thread.currentThread().isInterrupted();
        }
    }
}
