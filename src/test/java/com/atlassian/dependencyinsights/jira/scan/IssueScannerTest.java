/*
 * Feeds three Issue rows of project 7 through IssueScanner into a JiraDependencyAnalysisState,
 * then checks that an archived issue is counted but adds no reporter, no update time and no
 * project lookup.
 */
package com.atlassian.dependencyinsights.jira.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.UserRef;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.host.HostData;
import standin.host.StandInOfBizDelegator;

class IssueScannerTest {
    @Test
    void archivedIssuesCountButGiveNoUserUpdateTimeOrLinkEndpoint() throws InterruptedException {
        // 'N' and null count as active and lower-case 'y' as archived, which gives the 2 active /
        // 1 archived split checked below; issue 3 also has no update time.
        final StandInOfBizDelegator rows = new StandInOfBizDelegator(Map.of("Issue", List.of(
                issue(1, "N", "ann", "2024-01-01T00:00:00Z"),
                issue(2, "y", "zoe", "2025-01-01T00:00:00Z"),
                issue(3, null, "max", null))));
        // Progress reports are dropped; reporters go through UserRef::unresolved, and the check
        // below compares only their keys.
        final JiraDependencyAnalysisState state = new JiraDependencyAnalysisState((percentage, message) -> {}, UserRef::unresolved);
        // Registers project 7, the project every row names; its report is the first one read back
        // later.
        state.addProject(new HostData.ProjectData(7, "P", "P", null, null, false, null));

        new IssueScanner(rows).scan(state);

        assertEquals(7L, state.projectOf(1));
        // Issue 2 is archived, so it gets no project entry and cannot serve as a link endpoint.
        assertNull(state.projectOf(2));
        final ProjectReport report = state.toProjectReports().getFirst();
        assertEquals(List.of(2L, 1L), List.of(report.issuesActive(), report.issuesArchived()));
        // zoe reported only the archived issue, so she is missing; issue 3's null update time does
        // not keep max out.
        assertEquals(List.of("ann", "max"), report.users().stream().map(UserRef::key).toList());
        // The 2025 time belongs to the archived issue and issue 3 has none, so the latest update
        // is 2024-01-01.
        assertEquals(Instant.parse("2024-01-01T00:00:00Z"), report.lastUpdatedAt());
    }

    /**
     * A HashMap is used because Map.of rejects null values, and archived or updated may be null.
     */
    private static Map<String, Object> issue(long id, String archived, String reporter, String updated) {
        final Map<String, Object> row = new HashMap<>(Map.of("id", id, "project", 7L, "reporter", reporter));
        row.put("archived", archived);
        row.put("updated", updated);
        return row;
    }
}
