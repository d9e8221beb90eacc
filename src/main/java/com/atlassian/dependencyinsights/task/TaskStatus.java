package com.atlassian.dependencyinsights.task;

import java.io.Serializable;
import java.time.Instant;

/**
 * Status of a background task: its kind, a percentage (0-100) plus a
 * human-readable step message, whether it has finished, whether it was canceled,
 * and — when it failed — the captured error message.
 */
public final class TaskStatus implements Serializable {
    /**
     * Kept serializable. Changing the fields while keeping this version can break deserializing
     * statuses written earlier.
     */
    private static final long serialVersionUID = 1L;

    public final String id;
    /** Kind of the task. */
    public final TaskKind kind;
    /**
     * A canceled task keeps its last reported value, so it may report less than 100.
     */
    public final int progressPercentage;
    public final String progressMessage;
    /** True once the task has finished (successfully, with an error, or canceled). */
    public final boolean available;
    /** True when the task ended because it was canceled. */
    public final boolean canceled;
    /** The captured error message when the task failed, otherwise {@code null}. */
    public final String error;
    /**
     * Null while the task is running. It is set when a finished or canceled status is saved.
     */
    public final Instant completedAt;

    public TaskStatus(
            String id,
            TaskKind kind,
            int progressPercentage,
            String progressMessage,
            boolean available,
            boolean canceled,
            String error,
            Instant completedAt) {
        this.id = id;
        this.kind = kind;
        this.progressPercentage = progressPercentage;
        this.progressMessage = progressMessage;
        this.available = available;
        this.canceled = canceled;
        this.error = error;
        this.completedAt = completedAt;
    }
}
