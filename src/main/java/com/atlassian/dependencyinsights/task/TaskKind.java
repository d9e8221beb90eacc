package com.atlassian.dependencyinsights.task;

/** Operation reported by the shared progress store. */
public enum TaskKind {
    ANALYSIS,
    /**
     * Maps to the generic message keys.
     */
    REAPPLY_THRESHOLDS
}
