/*
 * Builds a project B that depends directly on A and a cluster holding A, B, C and D. It checks
 * that ProjectReportView leaves out the project itself and its direct dependencies when it lists
 * indirect ones.
 */
package com.atlassian.dependencyinsights.jira.rest.model;

import static com.atlassian.dependencyinsights.jira.report.TestReports.project;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectDependency;
import com.atlassian.dependencyinsights.jira.report.ProjectRef;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ProjectReportViewTest {
    @Test
    void indirectDependenciesAreTheClusterLessTheProjectAndItsDirectDependencies() {
        // B's only direct dependency is A.
        final ProjectReport b = project(2, "B", Map.of(), List.of())
                .withDependencies(List.of(new ProjectDependency(1, "A", "A name", true, List.of(), List.of())));
        // The cluster lists its members out of order: D, B, A, C.
        final ClusterReport cluster = new ClusterReport("A", List.of(
                new ProjectRef(4, "D", "D name"), new ProjectRef(2, "B", "B name"),
                new ProjectRef(1, "A", "A name"), new ProjectRef(3, "C", "C name")));

        // Removing B itself and its direct dependency A leaves C and D, expected with C first even
        // though the cluster lists D first.
        assertEquals(List.of(new ProjectRef(3, "C", "C name"), new ProjectRef(4, "D", "D name")),
                ProjectReportView.of(b, Optional.of(cluster)).indirectDependencies());
        // Without a cluster there are no indirect dependencies.
        assertEquals(List.of(), ProjectReportView.of(b, Optional.empty()).indirectDependencies());
    }
}
