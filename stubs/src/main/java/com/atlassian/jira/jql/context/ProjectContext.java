/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.jql.context;

/** One project of a query's context, or all projects when isAll(). */
public interface ProjectContext {
    Long getProjectId();

    boolean isAll();
}
