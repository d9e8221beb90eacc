/*
 * Reads issue-view history rows and records, for the project of each viewed issue, the time it was
 * last viewed. scan first counts the matching rows to size the progress bar. It then streams only
 * the entityId and lastViewed columns of rows whose type is Issue, maps each issue id to a project
 * through the analysis state, and passes the view time on.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.List;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserHistoryItemScanner {

    private static final Logger LOG = LoggerFactory.getLogger(UserHistoryItemScanner.class);

    private static final String HISTORY_ENTITY = "UserHistoryItem";
    private static final List<String> FIELDS = List.of("entityId", "lastViewed");
    private static final String ISSUE_TYPE = "Issue";
    private static final EntityCondition IS_ISSUE_VIEW = new EntityExpr("type", EntityOperator.EQUALS, ISSUE_TYPE);
    /**
     * Cancellation is checked only once per this many rows; a cancel between checks is noticed at
     * the next one.
     */
    static final int CANCELLATION_CHECK_INTERVAL = 10_000;

    private final OfBizDelegator ofBizDelegator;

    @Inject
    public UserHistoryItemScanner(final OfBizDelegator ofBizDelegator) {
        this.ofBizDelegator = ofBizDelegator;
    }

    public void scan(final JiraDependencyAnalysisState state) throws InterruptedException {
        try (final AnalysisProgress progress = state.progressOf(AnalysisPhase.SCANNING_VIEW_HISTORY)) {
            final long total = countIssueViews();
            long scanned = 0;
            // The iterator streams rows and is closed by the try-with-resources even when a cancel
            // throws.
            try (final OfBizListIterator iterator = ofBizDelegator.findListIteratorByCondition(
                    HISTORY_ENTITY, IS_ISSUE_VIEW, null, FIELDS, null, null)) {
                GenericValue row;
                while ((row = iterator.next()) != null) {
                    // scanned is raised before the test, so the checks fall on the 10,000th,
                    // 20,000th and later rows; progress is still updated on every row.
                    if (++scanned % CANCELLATION_CHECK_INTERVAL == 0 && progress.isCanceled()) {
                        throw new InterruptedException("Cancelled while scanning issue view history");
                    }
                    progress.update(scanned, total, message(scanned, total));

                    final Long issueId = parseIssueId(row.getString("entityId"));
                    final Long viewedAt = row.getLong("lastViewed");
                    // Rows with a missing or non-numeric entity id, or no view time, are skipped
                    // but still count as scanned.
                    if (issueId == null || viewedAt == null) {
                        continue;
                    }
                    final Long projectId = state.projectOf(issueId);
                    // Issues the state cannot place in a project are skipped.
                    if (projectId == null) {
                        continue;
                    }
                    state.recordIssueViewed(projectId, Instant.ofEpochMilli(viewedAt));
                }
            }
            // Uses scanned for both counts, so the final message matches what was read even if
            // rows changed after counting.
            progress.update(100, message(scanned, scanned));
            LOG.debug("Scanned {} entries of issue view history", scanned);
        }
    }

    private long countIssueViews() {
        try {
            return ofBizDelegator.getDelegatorInterface().countByCondition(HISTORY_ENTITY, "id", IS_ISSUE_VIEW, null);
        } catch (final GenericEntityException e) {
            // A count failure is rethrown as Jira's unchecked DataAccessException with the
            // original cause.
            throw new DataAccessException("Failed to count UserHistoryItem entities", e);
        }
    }

    private static Long parseIssueId(final String entityId) {
        try {
            // Returns null instead of throwing for a missing or non-numeric id, and the scan loop
            // then skips that row.
            return entityId == null ? null : Long.valueOf(entityId);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    private static String message(final long scanned, final long total) {
        // %,d adds grouping separators, so 12345 shows as 12,345 in an English locale.
        return "Scanned %,d of %,d view history entries".formatted(scanned, total);
    }
}
