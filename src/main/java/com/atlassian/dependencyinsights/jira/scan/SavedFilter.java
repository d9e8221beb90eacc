/*
 * Holds a saved filter's id, its name and its JQL text.
 */
package com.atlassian.dependencyinsights.jira.scan;

public record SavedFilter(long id, String name, String jql) {}
