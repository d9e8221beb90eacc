/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.database;

import java.sql.Connection;

public interface DatabaseConnection {
    Connection getJdbcConnection();
}
