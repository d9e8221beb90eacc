/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.jql.context;

import java.util.Collection;

/** The projects a query can return issues from. */
public interface QueryContext {
    Collection<ProjectIssueTypeContexts> getProjectIssueTypeContexts();

    interface ProjectIssueTypeContexts {
        ProjectContext getProjectContext();
    }
}
