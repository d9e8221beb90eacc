package com.atlassian.dependencyinsights.jira.rest;

/**
 * Only the first non-empty segment counts, so "//ABC/x" yields "ABC".
 */
public enum SortDirection {
    ASC,
    DESC;

    public static SortDirection fromString(final String value) {
        // Anything but "desc" in any case, including null, means ascending.
        return "desc".equalsIgnoreCase(value) ? DESC : ASC;
    }
}
