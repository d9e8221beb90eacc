/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserManager {
    /** The user with this key, or null. */
    ApplicationUser getUserByKey(String userKey);

    Collection<ApplicationUser> getAllApplicationUsers();
}
