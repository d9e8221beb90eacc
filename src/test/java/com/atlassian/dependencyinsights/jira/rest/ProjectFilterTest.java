/*
 * Checks ProjectFilter.fromRaw and matches against three summaries: WEB accessed on 2024-01-01,
 * API on 2024-02-01, and OPS never accessed. matching keeps the list order, so each expected list
 * shows exactly which projects passed.
 */
package com.atlassian.dependencyinsights.jira.rest;

import static com.atlassian.dependencyinsights.jira.rest.SortKeyTest.summary;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.dependencyinsights.jira.report.ProjectSummary;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProjectFilterTest {
    /**
     * SortKeyTest.summary names each project with its key plus " project", and the name checks
     * below rely on that.
     */
    private final List<ProjectSummary> projects = List.of(
            summary("WEB", 0, 0, Instant.parse("2024-01-01T00:00:00Z")),
            summary("API", 0, 0, Instant.parse("2024-02-01T00:00:00Z")),
            summary("OPS", 0, 0, null));

    @Test
    void matchesTextInKeyOrNameIgnoringCase() {
        // " we " is trimmed and lowercased and found only in WEB, and the empty upper bound
        // applies no limit.
        assertEquals(List.of("WEB"), matching(ProjectFilter.fromRaw(" we ", null, "")));
        // "PROJECT" matches every name, ignoring case, and a blank lower bound applies no limit.
        assertEquals(List.of("WEB", "API", "OPS"), matching(ProjectFilter.fromRaw("PROJECT", " ", null)));
    }

    @Test
    void lastAccessBoundsAreInclusiveAndExcludeProjectsNeverAccessed() {
        // The bounds equal the access times of WEB and API exactly, and both are kept because the
        // bounds are inclusive. OPS fails because it was never accessed.
        assertEquals(List.of("WEB", "API"), matching(ProjectFilter.fromRaw(null, "2024-01-01T00:00:00Z", "2024-02-01T00:00:00Z")));
        // An upper bound of January 31 keeps WEB and drops API, which was accessed in February.
        assertEquals(List.of("WEB"), matching(ProjectFilter.fromRaw(null, null, "2024-01-31T00:00:00Z")));
    }

    @Test
    void anUnparsableInstantNamesItsParameter() {
        // "2024-01-01" has no time or zone, so Instant.parse rejects it, and the message names the
        // parameter it came from.
        assertEquals("lastAccessedFrom must be an ISO-8601 instant, such as 2024-01-31T00:00:00Z",
                assertThrows(IllegalArgumentException.class, () -> ProjectFilter.fromRaw(null, "2024-01-01", null)).getMessage());
    }

    private List<String> matching(ProjectFilter filter) {
        return projects.stream().filter(filter::matches).map(ProjectSummary::projectKey).toList();
    }
}
