/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getUsername();

    String getDisplayName();

    boolean isActive();
}
