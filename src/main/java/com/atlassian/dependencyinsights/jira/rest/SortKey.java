/*
 * Turns a sort parameter into an ordering of project summaries: fromString finds the key by its
 * parameter name, and getComparator reverses that key's comparator for DESC.
 */
package com.atlassian.dependencyinsights.jira.rest;

import static java.util.Comparator.comparing;
import static java.util.Comparator.comparingLong;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsFirst;

import com.atlassian.dependencyinsights.jira.report.ProjectSummary;

import java.util.Arrays;
import java.util.Comparator;

public enum SortKey {
    KEY("key", comparing(ProjectSummary::projectKey)),
    NAME("name", comparing(ProjectSummary::projectName)),
    /**
     * Equal direct counts fall back to the indirect count, so 3 direct and 1 indirect sorts before
     * 3 direct and 5 indirect.
     */
    DEPENDENCIES("dependencies", comparingLong(ProjectSummary::dependencyCount)
        .thenComparingLong(ProjectSummary::indirectDependencyCount)),
    USERS("users", comparingLong(ProjectSummary::users)),
    ISSUES("issues", comparingLong(ProjectSummary::issuesActive)),
    /**
     * A missing last access sorts first ascending and last once reversed for DESC.
     */
    LAST_ACCESSED_AT("lastAccessedAt", comparing(ProjectSummary::lastAccessedAt, nullsFirst(naturalOrder()))),
    BOARDS("boards", comparingLong(ProjectSummary::boardCount));

    private final String param;
    private final Comparator<ProjectSummary> comparator;

    SortKey(final String param, final Comparator<ProjectSummary> comparator) {
        this.param = param;
        this.comparator = comparator;
    }

    /**
     * Matching ignores case, so "Users" gives USERS; an unknown or null parameter yields null.
     */
    public static SortKey fromString(final String param) {
        return Arrays.stream(values())
            .filter(key -> key.param.equalsIgnoreCase(param))
            .findFirst()
            .orElse(null);
    }

    public Comparator<ProjectSummary> getComparator(final SortDirection order) {
        return order == SortDirection.DESC ? comparator.reversed() : comparator;
    }
}
