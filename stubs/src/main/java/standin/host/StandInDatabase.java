/*
 * Stand-in for Jira's database connection: an H2 in-memory database holding the automation
 * rules table with the data file's rule rows.
 */
package standin.host;

import com.atlassian.jira.database.ConnectionFunction;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.exception.DataAccessException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

final class StandInDatabase implements DatabaseAccessor {
    private final String url = "jdbc:h2:mem:jira-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

    StandInDatabase(List<Map<String, Object>> automationRules) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url)) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE \"AO_589059_RULE_CONFIG\" (\"ID\" BIGINT PRIMARY KEY, \"NAME\" VARCHAR(255))");
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO \"AO_589059_RULE_CONFIG\" (\"ID\", \"NAME\") VALUES (?, ?)")) {
                for (Map<String, Object> rule : automationRules) {
                    insert.setLong(1, ((Number) rule.get("id")).longValue());
                    insert.setString(2, (String) rule.get("name"));
                    insert.executeUpdate();
                }
            }
        }
    }

    @Override
    public Optional<String> getSchemaName() {
        // Always empty here, where Jira gives the schema name configured for its database
        // connection when one is set.
        return Optional.empty();
    }

    @Override
    public <R> R executeQuery(ConnectionFunction<R> callback) {
        try (Connection connection = DriverManager.getConnection(url)) {
            return callback.run(() -> connection);
        } catch (SQLException e) {
            throw new DataAccessException("Failed to open a database connection", e);
        }
    }
}
