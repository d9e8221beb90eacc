/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {
    /** The key of the request's signed-in user, or null when anonymous. */
    UserKey getRemoteUserKey(HttpServletRequest request);

    /** False for null or an unknown key. */
    boolean isSystemAdmin(UserKey userKey);
}
