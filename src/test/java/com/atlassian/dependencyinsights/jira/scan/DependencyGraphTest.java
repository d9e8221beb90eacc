/*
 * Builds small graphs with TestReports and checks which reasons DependencyGraph counts as
 * dependencies, with and without thresholds. The first test shows that reasons below a threshold
 * are kept as unqualified and make no dependency alone. The second shows that a scheme every
 * project shares makes each other project a dependency.
 */
package com.atlassian.dependencyinsights.jira.scan;

import static com.atlassian.dependencyinsights.jira.report.TestReports.board;
import static com.atlassian.dependencyinsights.jira.report.TestReports.link;
import static com.atlassian.dependencyinsights.jira.report.TestReports.project;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.dependencyinsights.jira.report.ProjectDependency;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DependencyGraphTest {
    /**
     * Workflow scheme 10 is shared by two projects.
     */
    private static final Map<SharedSchemeType, SharedScheme> WORKFLOW_OF_TWO =
            Map.of(SharedSchemeType.WORKFLOW, new SharedScheme(10, 2));

    @Test
    void reasonsBelowTheThresholdsAreUnqualifiedAndAloneMakeNoDependency() {
        // A links to B and to C with strength 0.2, and board 7 spans 3 projects and is shared with
        // B.
        final ProjectReport a = project(1, "A", WORKFLOW_OF_TWO, List.of(board(7, 3)), link(2, "B", 0.2), link(3, "C", 0.2));
        final ProjectReport b = project(2, "B", WORKFLOW_OF_TWO, List.of(board(7, 3)));
        final ProjectReport c = project(3, "C", Map.of(), List.of());
        // The projects are given as C, B, A, yet the dependencies are expected in id order.
        final DependencyGraph graph = new DependencyGraph(List.of(c, b, a));

        // Links need 0.3, boards (strength 0.5) need 0.6; the workflow scheme (1.0) qualifies.
        assertEquals(List.of(new ProjectDependency(2, "B", "B name", false, List.of(SharedSchemeType.WORKFLOW), List.of(),
                        new ProjectDependency.Unqualified(true, List.of(), List.of(7L)))),
                graph.dependencies(a, new DependencyThresholds(0.3, 0.01, 0.6)));
        // Without thresholds every reason qualifies and every connected project is listed.
        assertEquals(List.of(new ProjectDependency(2, "B", "B name", true, List.of(SharedSchemeType.WORKFLOW), List.of(7L)),
                        new ProjectDependency(3, "C", "C name", true, List.of(), List.of())),
                graph.dependencies(a));
    }

    @Test
    void aResourceEveryProjectSharesMakesEveryOtherProjectADependency() {
        // Permission scheme 5 is shared by all three projects.
        final Map<SharedSchemeType, SharedScheme> everyone = Map.of(SharedSchemeType.PERMISSION, new SharedScheme(5, 3));
        final ProjectReport a = project(1, "A", everyone, List.of());
        // Only B links to another project, A, with strength 0.9, which is well above the default
        // link threshold.
        final ProjectReport b = project(2, "B", everyone, List.of(), link(1, "A", 0.9));
        final ProjectReport c = project(3, "C", everyone, List.of());

        // A is flagged true and C false, in line with B's qualifying link to A and no link to C.
        // Both still count through the shared permission scheme.
        assertEquals(List.of(new ProjectDependency(1, "A", "A name", true, List.of(SharedSchemeType.PERMISSION), List.of()),
                        new ProjectDependency(3, "C", "C name", false, List.of(SharedSchemeType.PERMISSION), List.of())),
                new DependencyGraph(List.of(a, b, c)).dependencies(b, DependencyThresholds.DEFAULTS));
    }
}
