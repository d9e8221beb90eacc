package com.atlassian.dependencyinsights.jira.report;

/**
 * Reference to a filter.
 *
 * @param id The internal Jira ID
 * @param name The name of the filter
 */
public record FilterRef(long id, String name) {}
