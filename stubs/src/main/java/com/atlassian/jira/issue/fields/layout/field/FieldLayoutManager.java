/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.project.Project;

public interface FieldLayoutManager {
    FieldConfigurationScheme getFieldConfigurationScheme(Project project);
}
