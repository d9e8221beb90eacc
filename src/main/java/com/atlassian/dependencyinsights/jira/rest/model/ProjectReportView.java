/*
 * Builds the REST response record from a ProjectReport and an optional cluster. Most components
 * are copied straight from the report. Indirect dependencies are the cluster's projects minus the
 * project itself and its direct dependencies. Each direct dependency is rebuilt in two steps: the
 * report's linked projects are first indexed by id into issue-link counts, then each dependency's
 * qualified and unqualified parts are merged into one view.
 */
package com.atlassian.dependencyinsights.jira.rest.model;

import com.atlassian.dependencyinsights.jira.report.Board;
import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectDependency;
import com.atlassian.dependencyinsights.jira.report.ProjectRef;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.dependencyinsights.jira.report.UserRef;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Response model for a single project report (the {@link ProjectReport} with its
 * derived {@link ProjectDependencyView.IssueLinks} counts).
 */
public record ProjectReportView(
        long projectId,
        String projectKey,
        String projectName,
        String projectType,
        UserRef projectLead,
        List<UserRef> users,
        long issuesActive,
        long issuesArchived,
        List<ProjectDependencyView> dependencies,
        /**
         * Projects in this one's cluster that are neither this project nor listed under
         * {@code dependencies}. Empty when no cluster is given.
         */
        List<ProjectRef> indirectDependencies,
        // Serialized as strings.
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        Instant lastViewedAt,
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        Instant lastUpdatedAt,
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        Instant lastAccessedAt,
        List<Board> boards,
        Map<SharedSchemeType, SharedScheme> sharedSchemes,
        /** The dependency thresholds in force for this report. */
        DependencyThresholds thresholds
) {

    /**
     * Fills in DependencyThresholds.DEFAULTS, so the view reports the default thresholds rather
     * than any configured ones.
     */
    public static ProjectReportView of(final ProjectReport report, final Optional<ClusterReport> cluster) {
        return of(report, cluster, DependencyThresholds.DEFAULTS);
    }

    public static ProjectReportView of(
            final ProjectReport report,
            final Optional<ClusterReport> cluster,
            final DependencyThresholds thresholds
    ) {
        // Example: project 1 with direct dependencies 2 and 3, in a cluster of 1, 2, 3 and 4,
        // yields [4]. An empty Optional streams nothing and gives an empty list. Cluster order is
        // kept.
        final Set<Long> directIds = report.dependencies().stream()
                .map(ProjectDependency::projectId)
                .collect(Collectors.toSet());
        // Every project in this one's cluster other than itself and its direct dependencies.
        final List<ProjectRef> indirectDependencies = cluster.stream()
                .flatMap(c -> c.projects().stream())
                .filter(project -> project.projectId() != report.projectId())
                .filter(project -> !directIds.contains(project.projectId()))
                .toList();
        // Arguments are positional and follow the record's component order, so reordering
        // components would silently swap same-typed values such as the three instants.
        return new ProjectReportView(
                report.projectId(),
                report.projectKey(),
                report.projectName(),
                report.projectType(),
                report.projectLead(),
                report.users(),
                report.issuesActive(),
                report.issuesArchived(),
                dependencies(report),
                indirectDependencies,
                report.lastViewedAt(),
                report.lastUpdatedAt(),
                report.lastAccessedAt(),
                report.boards(),
                report.sharedSchemes(),
                thresholds
        );
    }

    private static List<ProjectDependencyView> dependencies(final ProjectReport report) {
        // Issue-link counts per linked project.
        final HashMap<Long, ProjectDependencyView.IssueLinks> links = new HashMap<>();
        // Keyed by linked project id, so a later entry for the same id replaces an earlier one.
        // Every entry carries the report's overall link total as its third value.
        report.linkedProjects().forEach(link ->
                links.put(link.projectId(), new ProjectDependencyView.IssueLinks(link.strength(), link.matched(), report.issueLinksTotal())));

        // One view per direct dependency, in the report's order, returned as an unmodifiable list.
        return report.dependencies().stream()
                .map(dependency -> dependency(report, dependency, links))
                .toList();
    }

    private static ProjectDependencyView dependency(
            final ProjectReport report,
            final ProjectDependency dependency,
            final Map<Long, ProjectDependencyView.IssueLinks> links
    ) {
        // EnumMap keeps scheme types in enum order. Each value is looked up in the report-level
        // map, since a dependency carries only the types.
        final EnumMap<SharedSchemeType, SharedScheme> schemes = new EnumMap<>(SharedSchemeType.class);
        dependency.sharedSchemes().forEach(type -> schemes.put(type, report.sharedSchemes().get(type)));

        // A copy, so that appending the unqualified part's boards below leaves the dependency's
        // own list untouched.
        final ArrayList<Long> boards = new ArrayList<>(dependency.sharedBoards());

        // Fold the unqualified part's shared schemes, boards and issue links into the view.
        final var unqualified = dependency.unqualified();
        boolean hasIssueLinks = dependency.issueLinks();

        // The unqualified part may be null. Its scheme types merge by key, so a type in both parts
        // appears once. Its board ids are appended as they are, so an id in both lists appears
        // twice.
        if (unqualified != null) {
            unqualified.sharedSchemes().forEach(type ->
                    schemes.put(type, report.sharedSchemes().get(type)));
            boards.addAll(unqualified.sharedBoards());
            hasIssueLinks = hasIssueLinks || unqualified.issueLinks();
        }

        // Counts are attached when either part has links. If no linked project has this id, the
        // lookup still yields null.
        return new ProjectDependencyView(
                dependency.projectId(),
                dependency.projectKey(),
                dependency.projectName(),
                hasIssueLinks ? links.get(dependency.projectId()) : null,
                schemes,
                boards
        );
    }
}
