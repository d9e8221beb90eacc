/*
 * Checks that ProjectDependencyClusterer.clusterReports joins projects that share a scheme or a
 * board, or that are linked, when the tie reaches its threshold. Each cluster is named after its
 * first member's key. Joining is transitive: ZED reaches ABC only through MID. A project with no
 * partner, here LONE, yields no cluster at all.
 */
package com.atlassian.dependencyinsights.jira.scan;

import static com.atlassian.dependencyinsights.jira.report.TestReports.board;
import static com.atlassian.dependencyinsights.jira.report.TestReports.link;
import static com.atlassian.dependencyinsights.jira.report.TestReports.project;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectRef;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProjectDependencyClustererTest {
    /**
     * XRAY and YAK both use this priority scheme, and it is their only tie.
     */
    private static final Map<SharedSchemeType, SharedScheme> PRIORITY_OF_THREE =
            Map.of(SharedSchemeType.PRIORITY, new SharedScheme(30, 3));

    /**
     * ABC has no ties of its own and is joined through MID's link. LONE's board 8 is used by no
     * other project, and its link points at project 99, which is not in this list, so it has
     * nothing to join.
     */
    private final List<ProjectReport> projects = List.of(
            project(4, "ZED", Map.of(), List.of(board(7, 3))),
            project(3, "MID", Map.of(), List.of(board(7, 3)), link(1, "ABC", 0.2)),
            project(1, "ABC", Map.of(), List.of()),
            project(5, "XRAY", PRIORITY_OF_THREE, List.of()),
            project(6, "YAK", PRIORITY_OF_THREE, List.of()),
            project(7, "LONE", Map.of(), List.of(board(8, 3)), link(99, "GONE", 1.0)));

    @Test
    void joinsBySchemeBoardAndLinkAtOrAboveTheThresholdsUnderTheFirstProjectKey() {
        // MID's 0.2 link joins here, and the other thresholds are 0.5, so the link threshold must
        // be 0.2; a weight equal to its threshold is enough to join.
        final DependencyThresholds thresholds = new DependencyThresholds(0.2, 0.5, 0.5);
        // Members are listed in key order, which is also id order here.
        assertEquals(List.of(
                        new ClusterReport("ABC", thresholds, List.of(ref(1, "ABC"), ref(3, "MID"), ref(4, "ZED"))),
                        new ClusterReport("XRAY", thresholds, List.of(ref(5, "XRAY"), ref(6, "YAK")))),
                ProjectDependencyClusterer.clusterReports(projects, thresholds));
    }

    @Test
    void reasonsBelowTheThresholdsJoinNothing() {
        // Every threshold is 0.1 higher: the 0.2 link, the 0.5 priority scheme and the shared
        // board all fall short, so no cluster forms.
        final DependencyThresholds thresholds = new DependencyThresholds(0.3, 0.6, 0.6);
        assertEquals(List.of(), ProjectDependencyClusterer.clusterReports(projects, thresholds));
    }

    /**
     * The expected refs assume that a report's project name is its key plus " name".
     */
    private static ProjectRef ref(long id, String key) {
        return new ProjectRef(id, key, key + " name");
    }
}
