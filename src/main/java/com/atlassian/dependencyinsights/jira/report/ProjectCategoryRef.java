package com.atlassian.dependencyinsights.jira.report;

/**
 * Reference to a project category.
 *
 * @param id The internal Jira ID
 * @param name The name of the category
 */
public record ProjectCategoryRef(long id, String name) {}
