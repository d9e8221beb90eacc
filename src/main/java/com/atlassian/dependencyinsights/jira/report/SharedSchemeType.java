/*
 * Kinds of scheme two projects can share, as listed in ProjectDependency entries.
 */
package com.atlassian.dependencyinsights.jira.report;

public enum SharedSchemeType {
    WORKFLOW,
    ISSUE_TYPE,
    PRIORITY,
    SECURITY,
    FIELD_CONFIGURATION,
    PERMISSION
}
