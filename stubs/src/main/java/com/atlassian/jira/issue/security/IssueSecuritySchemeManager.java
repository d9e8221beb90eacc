/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.issue.security;

import com.atlassian.jira.project.Project;

public interface IssueSecuritySchemeManager {
    Long getSchemeIdFor(Project project);
}
