package com.atlassian.dependencyinsights.task;

/**
 * Work run on {@link MonitoredTaskExecutor}'s background thread, producing
 * progress updates and observing cancellation between units of work.
 */
@FunctionalInterface
public interface MonitoredTask {

    /**
     * Performs the work, reporting progress and honoring cancellation via
     * {@code progress}.
     *
     * @throws Exception to mark the task as failed when uncaught
     */
    void run(Progress progress) throws Exception;

    /** What kind of background work this is; drives status wording. Defaults to {@link TaskKind#ANALYSIS}. */
    default TaskKind kind() {
        // Only ANALYSIS maps to the unprefixed status message keys. Any other work should override
        // this so its status uses the generic wording.
        return TaskKind.ANALYSIS;
    }

    /** Progress reporting and cancellation visibility handed to the running task. */
    interface Progress {
        /** Updates completion (0-100) and a human-readable step message. */
        void update(int percentage, String message);

        /** True once cancellation has been requested; tasks should stop their work soon after this turns true. */
        boolean isCanceled();
    }
}
