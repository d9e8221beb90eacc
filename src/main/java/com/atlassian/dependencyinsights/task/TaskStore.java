package com.atlassian.dependencyinsights.task;

/** Persists only the latest task status plus per-task cancellation. */
interface TaskStore {
    void save(TaskStatus status);

    TaskStatus latest();

    void requestCancel(String taskId);

    boolean isCancelRequested(String taskId);
}
