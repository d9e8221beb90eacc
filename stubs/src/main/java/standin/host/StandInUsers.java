/*
 * Stand-in for Jira's user directory and sign-in: Jira's UserManager, SAL's UserManager and the
 * authentication context, over the data file's users. The host sets the signed-in user per request.
 */
package standin.host;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

final class StandInUsers implements com.atlassian.jira.user.util.UserManager {
    private final List<HostData.User> users;
    private final ThreadLocal<HostData.User> signedIn = new ThreadLocal<>();

    StandInUsers(List<HostData.User> users) {
        this.users = users;
    }

    Optional<HostData.User> byUsername(String username) {
        return users.stream().filter(user -> user.username().equals(username)).findFirst();
    }

    /** Runs the work as the user (null: anonymous) on this thread. */
    void runAs(HostData.User user, Work work) throws IOException, ServletException {
        signedIn.set(user);
        try {
            work.run();
        } finally {
            signedIn.remove();
        }
    }

    /** The user of the current request; the authentication context, a separate service. */
    HostData.User getLoggedInUser() {
        return signedIn.get();
    }

    JiraAuthenticationContext authenticationContext() {
        return this::getLoggedInUser;
    }

    /** SAL's user manager, a separate service. */
    com.atlassian.sal.api.user.UserManager salUserManager() {
        return new com.atlassian.sal.api.user.UserManager() {
            @Override
            public UserKey getRemoteUserKey(HttpServletRequest request) {
                return Optional.ofNullable(request.getRemoteUser())
                        .flatMap(StandInUsers.this::byUsername)
                        .map(user -> new UserKey(user.key()))
                        .orElse(null);
            }

            @Override
            public boolean isSystemAdmin(UserKey userKey) {
                return userKey != null && users.stream()
                        .anyMatch(user -> user.key().equals(userKey.stringValue()) && user.systemAdmin());
            }
        };
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return users.stream().filter(user -> user.key().equals(userKey)).findFirst().orElse(null);
    }

    @Override
    public Collection<ApplicationUser> getAllApplicationUsers() {
        return List.copyOf(users);
    }

    @FunctionalInterface
    interface Work {
        void run() throws IOException, ServletException;
    }
}
