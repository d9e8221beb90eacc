/*
 * Feeds BoardScanner six boards keyed by filter id, with filters given as SearchRequest entities,
 * and scans with only A and B added to the state. The resulting project reports show which boards
 * were mapped to each project and how many scanned projects each board spans.
 */
package com.atlassian.dependencyinsights.jira.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.dependencyinsights.jira.report.BoardRef;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.UserRef;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.host.HostData;
import standin.host.StandInI18nResolver;
import standin.host.StandInOfBizDelegator;
import standin.host.StandInSearchService;

class BoardScannerTest {
    /**
     * A and B are the projects added to the state below, so they are the ones scanned.
     */
    private static final HostData.ProjectData A = new HostData.ProjectData(1, "A", "A", null, null, false, null);
    private static final HostData.ProjectData B = new HostData.ProjectData(2, "B", "B", null, null, false, null);
    /** Known to the search service, but not among the scanned projects. */
    private static final HostData.ProjectData UNSCANNED = new HostData.ProjectData(3, "U", "U", null, null, true, null);

    @Test
    void mapsOnlyBoardsWhoseValidFilterNamesScannedProjects() throws InterruptedException {
        // The filters are: 10 names A by key and B by its id 2, 11 has no project clause, 12 names
        // only U, 13 has JQL that does not parse, and 14 names U or a lowercase a.
        final StandInOfBizDelegator filters = new StandInOfBizDelegator(Map.of("SearchRequest", List.of(
                filter(10, "project in (A, 2) ORDER BY rank"),
                filter(11, "status = Open"),
                filter(12, "project = U"),
                filter(13, "project in (A"),
                filter(14, "project = U OR project = a"))));
        // Boards are keyed by filter id, and board 105 refers to filter 15, which does not exist.
        final Map<Long, List<BoardRef>> boards = Map.of(
                10L, List.of(new BoardRef(100, "A and B")),
                11L, List.of(new BoardRef(101, "All projects")),
                12L, List.of(new BoardRef(102, "Unscanned")),
                13L, List.of(new BoardRef(103, "Invalid")),
                14L, List.of(new BoardRef(104, "A and unscanned")),
                15L, List.of(new BoardRef(105, "Missing filter")));
        // The board source returns the same map whatever the user.
        final BoardScanner scanner = new BoardScanner(() -> user -> boards, new FilterCatalogReader(filters),
                new StandInSearchService(List.of(A, B, UNSCANNED)), new StandInI18nResolver(new Properties()));
        // The state ignores progress and turns each user into an unresolved UserRef.
        final JiraDependencyAnalysisState state = new JiraDependencyAnalysisState((percentage, message) -> {}, UserRef::unresolved);
        state.addProject(A);
        state.addProject(B);

        scanner.scan(state, null);

        // Only boards 100 and 104 are expected to be mapped. 104 counts just A because U is not
        // scanned, and 101, 102, 103 and 105 are dropped.
        final List<ProjectReport> reports = state.toProjectReports();
        // Each board records how many scanned projects its filter spans.
        assertEquals(List.of("100:2", "104:1"), boards(reports.get(0)));
        assertEquals(List.of("100:2"), boards(reports.get(1)));
    }

    private static List<String> boards(ProjectReport report) {
        // Boards are sorted so the check does not depend on the order in which the scanner
        // recorded them.
        return report.boards().stream().map(board -> board.id() + ":" + board.projectCount()).sorted().toList();
    }

    private static Map<String, Object> filter(long id, String jql) {
        // Each filter entity carries its id, a name and its JQL as the request.
        return Map.of("id", id, "name", "Filter " + id, "request", jql);
    }
}
