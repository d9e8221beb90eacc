package com.atlassian.dependencyinsights.jira.rest;

import com.atlassian.dependencyinsights.jira.report.ProjectSummary;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Narrows the report's project summaries by text in the key or name and by an inclusive range of
 * last access. A null or blank parameter does not filter.
 */
public final class ProjectFilter {
    private final String project;
    private final Instant lastAccessedFrom;
    private final Instant lastAccessedTo;

    private ProjectFilter(final String project, final Instant lastAccessedFrom, final Instant lastAccessedTo) {
        this.project = project;
        this.lastAccessedFrom = lastAccessedFrom;
        this.lastAccessedTo = lastAccessedTo;
    }

    /**
     * Both bounds are ISO-8601 instants. An unparsable one throws IllegalArgumentException naming
     * the parameter.
     */
    public static ProjectFilter fromRaw(final String project, final String lastAccessedFrom, final String lastAccessedTo) {
        return new ProjectFilter(
            isBlank(project) ? null : project.trim().toLowerCase(Locale.ROOT),
            instant("lastAccessedFrom", lastAccessedFrom),
            instant("lastAccessedTo", lastAccessedTo));
    }

    /** A project never accessed fails any date bound. */
    public boolean matches(final ProjectSummary summary) {
        if (project != null && !contains(summary.projectKey()) && !contains(summary.projectName())) {
            return false;
        }
        final Instant accessed = summary.lastAccessedAt();
        if (lastAccessedFrom != null && (accessed == null || accessed.isBefore(lastAccessedFrom))) {
            return false;
        }
        return lastAccessedTo == null || accessed != null && !accessed.isAfter(lastAccessedTo);
    }

    private boolean contains(final String text) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(project);
    }

    private static Instant instant(final String parameter, final String raw) {
        if (isBlank(raw)) {
            return null;
        }
        try {
            return Instant.parse(raw.trim());
        } catch (final DateTimeParseException e) {
            throw new IllegalArgumentException(parameter + " must be an ISO-8601 instant, such as 2024-01-31T00:00:00Z", e);
        }
    }

    private static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }
}
