/*
 * Holds one project's entry in the saved report as an immutable record. Its constructor turns
 * absent lists into empty lists, copies present ones, and orders the shared schemes by enum
 * declaration order. The with-methods build a copy with one field replaced and go back through
 * that constructor, so the same normalisation applies again. toSummary reduces the entry to a
 * ProjectSummary, deriving the indirect dependency count, the number of distinct boards and one
 * last-accessed instant.
 */
package com.atlassian.dependencyinsights.jira.report;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public record ProjectReport(
    long projectId,
    String projectKey,
    String projectName,
    String projectType,
    UserRef projectLead,
    List<UserRef> users,
    long issuesActive,
    long issuesArchived,
    long issueLinksTotal,
    List<ProjectReport.LinkedProject> linkedProjects,
    List<ProjectDependency> dependencies,
    String dependencyCluster,
    @JsonFormat(shape = JsonFormat.Shape.STRING) Instant lastViewedAt,
    @JsonFormat(shape = JsonFormat.Shape.STRING) Instant lastUpdatedAt,
    List<Board> boards,
    Map<SharedSchemeType, SharedScheme> sharedSchemes) {

    public ProjectReport {
        // Null lists become empty lists and present ones are copied with List.copyOf, so later
        // changes to the caller's list never reach the record; a null element makes List.copyOf
        // throw NullPointerException.
        users = users == null ? Collections.emptyList() : List.copyOf(users);
        linkedProjects = linkedProjects == null ? Collections.emptyList() : List.copyOf(linkedProjects);
        dependencies = dependencies == null ? Collections.emptyList() : List.copyOf(dependencies);
        boards = boards == null ? Collections.emptyList() : List.copyOf(boards);
        // Order the schemes by the enum's declaration order and expose the result as immutable
        final var orderedSharedSchemes = new EnumMap<SharedSchemeType, SharedScheme>(SharedSchemeType.class);
        // A null map leaves the EnumMap empty, so sharedSchemes is never null after construction.
        if (sharedSchemes != null) {
            orderedSharedSchemes.putAll(sharedSchemes);
        }
        sharedSchemes = Collections.unmodifiableMap(orderedSharedSchemes);
    }

    /**
     * Returns a copy that differs only in its dependencies; passing null gives an empty list
     * through the constructor.
     */
    public ProjectReport withDependencies(final List<ProjectDependency> dependencies) {
        return new ProjectReport(
            projectId,
            projectKey,
            projectName,
            projectType,
            projectLead,
            users,
            issuesActive,
            issuesArchived,
            issueLinksTotal,
            linkedProjects,
            dependencies,
            dependencyCluster,
            lastViewedAt,
            lastUpdatedAt,
            boards,
            sharedSchemes);
    }

    /**
     * Returns a copy that differs only in its cluster key; null clears it, and the report resource
     * then treats the project as having no cluster.
     */
    public ProjectReport withCluster(final String dependencyCluster) {
        return new ProjectReport(
            projectId,
            projectKey,
            projectName,
            projectType,
            projectLead,
            users,
            issuesActive,
            issuesArchived,
            issueLinksTotal,
            linkedProjects,
            dependencies,
            dependencyCluster,
            lastViewedAt,
            lastUpdatedAt,
            boards,
            sharedSchemes);
    }

    public ProjectSummary toSummary(final int clusterSize) {
        // Cluster members other than the project itself and its direct dependencies are indirect
        // dependencies. A cluster size of 0 means the project has no cluster.
        final long indirectDependencyCount = clusterSize == 0 ? 0L : clusterSize - 1L - dependencies.size();
        return new ProjectSummary(
            projectId,
            projectKey,
            projectName,
            users.size(),
            issuesActive,
            issuesArchived,
            dependencies.size(),
            indirectDependencyCount,
            lastAccessedAt(),
            boardCount());
    }

    /**
     * Boards are counted by id, so repeated ids count once: boards with ids 7, 7 and 9 give 2.
     */
    private long boardCount() {
        return boards.stream().mapToLong(Board::id).distinct().count();
    }

    /**
     * The single "last accessed" instant derived from the two timestamps Jira tracks separately,
     * {@link #lastViewedAt()} and {@link #lastUpdatedAt()}.
     * <p>
     * It is what the {@link ProjectSummary} carries.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Instant lastAccessedAt() {
        // When both timestamps are null, the result is null.
        if (lastViewedAt == null) {
            return lastUpdatedAt;
        }
        if (lastUpdatedAt == null) {
            return lastViewedAt;
        }
        // Picks the later instant; for equal instants isAfter is false, so lastUpdatedAt is
        // returned, which holds the same value.
        return lastViewedAt.isAfter(lastUpdatedAt) ? lastViewedAt : lastUpdatedAt;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Instant lastViewedAt() {
        return lastViewedAt;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Instant lastUpdatedAt() {
        return lastUpdatedAt;
    }

    public record LinkedProject(long projectId, String projectKey, String projectName, double strength, long matched) {
    }
}
