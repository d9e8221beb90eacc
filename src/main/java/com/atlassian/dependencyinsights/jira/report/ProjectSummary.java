package com.atlassian.dependencyinsights.jira.report;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.Instant;

/**
 * Summary information about a project.
 *
 * @param projectId The Jira ID of the project
 * @param projectKey The project key
 * @param projectName The project name
 * @param users The number of users in the project
 * @param issuesActive The number of active issues
 * @param issuesArchived The number of archived issues
 * @param dependencyCount The number of directly related projects
 * @param indirectDependencyCount The number of indirectly related projects
 * @param lastAccessedAt The time this project was last accessed by any Jira user
 * @param boardCount The total number of unique boards related to the project
 */
public record ProjectSummary(
        long projectId,
        String projectKey,
        String projectName,
        long users,
        long issuesActive,
        long issuesArchived,
        long dependencyCount,
        long indirectDependencyCount,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant lastAccessedAt,
        long boardCount) {

    /**
     * Keeps the string timestamp format on the accessor that Jackson serialises, matching
     * ProjectReport.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Instant lastAccessedAt() {
        return lastAccessedAt;
    }
}
