/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.database;

/** Work done with a database connection. */
@FunctionalInterface
public interface ConnectionFunction<R> {
    R run(DatabaseConnection connection);
}
