/*
 * Gathers instance-wide counts into one InstanceCounts record on each scan call, taking each
 * figure from a different source. Project, custom field and user figures come from Jira's
 * managers, and boards come from a BoardCounter fetched through a provider. Automation rules are
 * counted with raw JDBC, and comments and saved filters through the entity engine. The scanner
 * holds only its injected services, so every call queries afresh. Database failures surface as the
 * unchecked DataAccessException, so one failing count aborts the whole scan.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.database.DatabaseConnection;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.UnaryOperator;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.springframework.stereotype.Component;

/**
 * Scans the instance-wide facts that are not tied to any single project or
 * board.
 */
@Component
public class InstanceOverviewScanner {
    private static final String COMMENT_ENTITY = "Action";
    /**
     * Comments share the Action entity with other rows, so only rows whose type column equals
     * "comment" are counted.
     */
    private static final EntityCondition IS_COMMENT =
            new EntityExpr("type", EntityOperator.EQUALS, "comment");
    private static final String SEARCH_REQUEST_ENTITY = "SearchRequest";
    /**
     * This table is read with plain SQL rather than through the entity engine, so
     * countAutomationRules has to quote and schema-qualify the name itself.
     */
    private static final String AUTOMATION_RULE_TABLE = "AO_589059_RULE_CONFIG";

    private final ProjectManager projectManager;
    private final CustomFieldManager customFieldManager;
    private final UserManager userManager;
    private final OfBizDelegator ofBizDelegator;
    /**
     * Held as a provider, so the counter is looked up on each countBoards call rather than once at
     * construction.
     */
    private final Provider<BoardCounter> boardCounterProvider;
    private final DatabaseAccessor databaseAccessor;

    @Inject
    public InstanceOverviewScanner(
            ProjectManager projectManager,
            CustomFieldManager customFieldManager,
            UserManager userManager,
            OfBizDelegator ofBizDelegator,
            Provider<BoardCounter> boardCounterProvider,
            DatabaseAccessor databaseAccessor) {
        this.projectManager = projectManager;
        this.customFieldManager = customFieldManager;
        this.userManager = userManager;
        this.ofBizDelegator = ofBizDelegator;
        this.boardCounterProvider = boardCounterProvider;
        this.databaseAccessor = databaseAccessor;
    }

    public InstanceCounts scan(ApplicationUser triggeringUser) {
        // Every InstanceCounts component is a long, so swapping two arguments here would still
        // compile; the order must match the record exactly. Only the board count depends on the
        // triggering user.
        return new InstanceCounts(
                projectManager.getProjects().size(),
                projectManager.getArchivedProjects().size(),
                countBoards(triggeringUser),
                countAutomationRules(),
                customFieldManager.getCustomFieldCount(),
                countActiveUsers(),
                countComments(),
                countFilters());
    }

    /** The number of boards, as counted on behalf of the requesting user. */
    private long countBoards(ApplicationUser triggeringUser) {
        return boardCounterProvider.get().count(triggeringUser);
    }

    @SuppressWarnings("java:S1192")
    private long countAutomationRules() {
        // executeQuery lends a connection and returns the lambda's result. The checked
        // SQLException cannot leave the lambda, so it is rethrown as DataAccessException.
        return databaseAccessor.executeQuery(connection -> {
            try (
                    Statement statement =
                            connection.getJdbcConnection().createStatement()) {
                UnaryOperator<String> quote = dbQuoter(connection);
                // With schema "public" and a double-quote quote string, this gives
                // "public"."AO_589059_RULE_CONFIG"; without a schema, only the quoted table name
                // is used. Quoting keeps the upper-case name intact on databases that fold
                // unquoted identifiers.
                String table = databaseAccessor
                        .getSchemaName()
                        .map(schema -> quote.apply(schema) + "."
                                + quote.apply(AUTOMATION_RULE_TABLE))
                        .orElse(quote.apply(AUTOMATION_RULE_TABLE));
                try (ResultSet resultSet =
                        statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
                    // COUNT(*) returns one row; the zero fallback only covers an empty result set.
                    return resultSet.next() ? resultSet.getLong(1) : 0L;
                }
            } catch (SQLException e) {
                throw new DataAccessException(
                        "Failed to count automation rules from " + AUTOMATION_RULE_TABLE, e);
            }
        });
    }

    /** Quotes identifiers with the database's identifier quote string. */
    @SuppressWarnings("java:S3457")
    private static UnaryOperator<String> dbQuoter(DatabaseConnection connection)
            throws SQLException {
        String quote = connection
                .getJdbcConnection()
                .getMetaData()
                .getIdentifierQuoteString();
        // The same quote string wraps both the schema and the table name, on both sides.
        return name -> quote + name + quote;
    }

    private long countActiveUsers() {
        // Loads every user and filters in memory, so the cost grows with the size of the user
        // base; inactive users are not counted.
        return userManager.getAllApplicationUsers().stream()
                .filter(ApplicationUser::isActive)
                .count();
    }

    private long countComments() {
        try {
            return ofBizDelegator
                    .getDelegatorInterface()
                    .countByCondition(COMMENT_ENTITY, "id", IS_COMMENT, null);
        } catch (GenericEntityException e) {
            throw new DataAccessException("Failed to count Action entities", e);
        }
    }

    private long countFilters() {
        try {
            // A null condition counts every SearchRequest row.
            return ofBizDelegator
                    .getDelegatorInterface()
                    .countByCondition(SEARCH_REQUEST_ENTITY, "id", null, null);
        } catch (GenericEntityException e) {
            throw new DataAccessException("Failed to count SearchRequest entities", e);
        }
    }

    /** The instance-wide facts that are not tied to any one project or board. */
    public record InstanceCounts(
            long activeProjects,
            long archivedProjects,
            long boards,
            long automationRules,
            long customFields,
            long activeUsers,
            long comments,
            long filters) {}
}
