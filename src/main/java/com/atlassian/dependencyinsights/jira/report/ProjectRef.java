package com.atlassian.dependencyinsights.jira.report;

/**
 * Reference to a project.
 *
 * @param projectId The internal Jira ID of the project
 * @param projectKey The mutable project key
 * @param projectName The project name
 */
public record ProjectRef(long projectId, String projectKey, String projectName) {}
