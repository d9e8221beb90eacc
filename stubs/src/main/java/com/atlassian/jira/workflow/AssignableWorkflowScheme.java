/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.workflow;

public interface AssignableWorkflowScheme {
    Long getId();

    /** True for the system's default scheme, which projects without a scheme of their own use. */
    boolean isDefault();
}
