/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.database;

import java.util.Optional;

public interface DatabaseAccessor {
    /** The schema Jira's tables live in, when one is configured. */
    Optional<String> getSchemaName();

    <R> R executeQuery(ConnectionFunction<R> callback);
}
