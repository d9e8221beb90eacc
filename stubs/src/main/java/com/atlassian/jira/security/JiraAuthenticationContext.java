/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    /** The user of the current request, or null when anonymous. */
    ApplicationUser getLoggedInUser();
}
