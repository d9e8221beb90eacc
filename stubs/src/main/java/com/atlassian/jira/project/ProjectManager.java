/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;

public interface ProjectManager {
    /** The active projects. */
    List<Project> getProjects();

    List<Project> getArchivedProjects();

    Collection<ProjectCategory> getAllProjectCategories();
}
