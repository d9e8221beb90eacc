/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;

public interface PermissionSchemeManager {
    Long getSchemeIdFor(Project project);
}
