/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

public interface IssueTypeSchemeManager {
    FieldConfigScheme getConfigScheme(Project project);
}
