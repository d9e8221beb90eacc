package com.atlassian.dependencyinsights.jira.report;

/** Overview counts of the Jira instance. */
public record InstanceOverview(
        long activeProjects,
        long archivedProjects,
        long boards,
        long automationRules,
        long customFields,
        long activeUsers,
        long activeIssues,
        long archivedIssues,
        long comments,
        long filters) {}
