package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Counts boards as seen by a user.
 */
@FunctionalInterface
public interface BoardCounter
{
    /** Counter that never finds any boards. */
    BoardCounter NOOP = triggeringUser -> 0;

    /** Counts the boards as seen by the supplied user. */
    long count(ApplicationUser triggeringUser);
}
