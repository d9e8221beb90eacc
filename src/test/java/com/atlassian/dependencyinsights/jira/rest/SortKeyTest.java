/*
 * Checks the comparators of SortKey on three summaries and how fromString reads names and
 * directions. The summary helper here also builds the summaries used by ProjectFilterTest and
 * DependencyInsightsReportResourceTest.
 */
package com.atlassian.dependencyinsights.jira.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.dependencyinsights.jira.report.ProjectSummary;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class SortKeyTest {
    /**
     * A has 2 direct dependencies and was accessed in 2024. B and C each have 1 direct dependency,
     * with 5 and 3 indirect ones. B was never accessed, and C was accessed in 2025.
     */
    private final List<ProjectSummary> projects = List.of(
            summary("A", 2, 0, Instant.parse("2024-01-01T00:00:00Z")),
            summary("B", 1, 5, null),
            summary("C", 1, 3, Instant.parse("2025-01-01T00:00:00Z")));

    @Test
    void neverAccessedProjectsComeFirstAscendingAndLastDescending() {
        // A lowercase name is accepted. Ascending order puts B, never accessed, first, then A in
        // 2024, then C in 2025.
        assertEquals(List.of("B", "A", "C"), sorted(SortKey.fromString("lastaccessedat"), SortDirection.ASC));
        // Descending reverses the dated order and moves B, never accessed, to the end.
        assertEquals(List.of("C", "A", "B"), sorted(SortKey.LAST_ACCESSED_AT, SortDirection.fromString("DESC")));
    }

    @Test
    void directDependencyTiesAreBrokenByIndirectOnes() {
        // B and C tie at 1 direct dependency, and C comes first with 3 indirect ones against B's
        // 5. A, with 2 direct dependencies, comes last.
        assertEquals(List.of("C", "B", "A"), sorted(SortKey.fromString("dependencies"), SortDirection.fromString("asc")));
    }

    private List<String> sorted(SortKey key, SortDirection order) {
        return projects.stream().sorted(key.getComparator(order)).map(ProjectSummary::projectKey).toList();
    }

    /**
     * The id is the hash code of the key, the name is the key plus " project", and every other
     * count is fixed.
     */
    static ProjectSummary summary(String key, long dependencies, long indirect, Instant lastAccessedAt) {
        return new ProjectSummary(key.hashCode(), key, key + " project", 1, 1, 0, dependencies, indirect, lastAccessedAt, 0);
    }
}
