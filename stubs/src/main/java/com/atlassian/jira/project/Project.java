/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.project;

import com.atlassian.jira.project.type.ProjectTypeKey;

public interface Project {
    Long getId();

    String getKey();

    String getName();

    ProjectTypeKey getProjectTypeKey();

    String getLeadUserKey();
}
