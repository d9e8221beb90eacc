package com.atlassian.dependencyinsights.jira.rest;

/**
 * The order of the report's project list, given as the "order" request parameter.
 */
public enum SortDirection {
    ASC,
    DESC;

    public static SortDirection fromString(final String value) {
        // Anything but "desc" in any case, including null, means ascending.
        return "desc".equalsIgnoreCase(value) ? DESC : ASC;
    }
}
