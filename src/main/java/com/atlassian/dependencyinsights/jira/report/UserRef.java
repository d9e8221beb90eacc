package com.atlassian.dependencyinsights.jira.report;

/**
 * Reference to a user.
 *
 * @param key         the internal ID of the user
 * @param username    the username of the user
 * @param displayName the display name of the user
 * @param active      is the user active?
 */
public record UserRef(String key, String username, String displayName, boolean active) {

    /**
     * Creates an unresolved user reference; i.e. we know the user's key but not the remaining information.
     *
     * @param key The unresolved user's key
     * @return An unresolved user with the given {@code key} attached to it
     */
    public static UserRef unresolved(String key) {
        // Unresolved users have null names and count as inactive.
        return new UserRef(key, null, null, false);
    }
}
