/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.project;

public interface ProjectCategory {
    Long getId();

    String getName();
}
