/*
 * Flattens a TaskStatus into a record for REST responses, copying its fields and resolving the
 * progress message through I18nResolver.
 */
package com.atlassian.dependencyinsights.rest;

import com.atlassian.dependencyinsights.task.TaskKind;
import com.atlassian.dependencyinsights.task.TaskStatus;
import com.atlassian.sal.api.message.I18nResolver;

import java.time.Instant;

public record TaskStatusView(
        String id,
        TaskKind kind,
        int progressPercentage,
        String progressMessage,
        boolean available,
        boolean canceled,
        String error,
        Instant completedAt) {
    public TaskStatusView(TaskStatus task, I18nResolver i18nResolver) {
        // A null progress message becomes an empty string without a lookup, and any other value is
        // used as a key and replaced by its translated text.
        this(
                task.id,
                task.kind,
                task.progressPercentage,
                task.progressMessage == null ? "" : i18nResolver.getText(task.progressMessage),
                task.available,
                task.canceled,
                task.error,
                task.completedAt);
    }
}
