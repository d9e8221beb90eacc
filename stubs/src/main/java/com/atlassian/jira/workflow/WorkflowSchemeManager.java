/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;

public interface WorkflowSchemeManager {
    AssignableWorkflowScheme getWorkflowSchemeObj(Project project);
}
