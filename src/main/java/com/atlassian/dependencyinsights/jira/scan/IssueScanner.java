/*
 * Streams every Issue row once and folds each one into the shared state under the SCANNING_ISSUES
 * progress phase. Archived issues only raise their project's archived count. Active issues record
 * the issue-to-project mapping, the reporter and assignee keys, and the latest update time. The
 * link scan depends on that mapping, so this scan must run first. Cancellation is polled every
 * CANCELLATION_CHECK_INTERVAL rows.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;

import jakarta.inject.Inject;

import java.sql.Timestamp;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads the instance's issues in a single streaming pass and accumulates the
 * per-project aggregates.
 */
@Component
public class IssueScanner {
    private static final Logger LOG = LoggerFactory.getLogger(IssueScanner.class);

    private static final String ISSUE_ENTITY = "Issue";
    /**
     * Limiting the fetch to these columns keeps the streamed rows small.
     */
    private static final List<String> FIELDS = List.of("id", "project", "archived", "reporter", "assignee", "updated");
    private static final String ARCHIVED = "Y";

    private final OfBizDelegator ofBizDelegator;

    @Inject
    public IssueScanner(OfBizDelegator ofBizDelegator) {
        this.ofBizDelegator = ofBizDelegator;
    }

    public void scan(JiraDependencyAnalysisState state) throws InterruptedException {
        try (var progress = state.progressOf(AnalysisPhase.SCANNING_ISSUES)) {
            // The total is read before streaming, so it can differ from the final scanned count.
            long total = ofBizDelegator.getCount(ISSUE_ENTITY);
            long scanned = 0;
            try (OfBizListIterator issues = ofBizDelegator.findListIteratorByCondition(
                    ISSUE_ENTITY, null, null, FIELDS, null, null)) {
                GenericValue issue;
                while ((issue = issues.next()) != null) {
                    scanned++;
                    if (scanned % CANCELLATION_CHECK_INTERVAL == 0 && progress.isCanceled()) {
                        throw new InterruptedException("Cancelled while scanning issues");
                    }
                    progress.update(scanned, total, message(scanned, total));
                    Long projectId = issue.getLong("project");
                    Long issueId = issue.getLong("id");
                    // Rows lacking a project or id are still counted in scanned but contribute
                    // nothing else.
                    if (projectId == null || issueId == null) {
                        continue;
                    }
                    // The match ignores case, so "y" also counts as archived; null or any other
                    // value treats the issue as active. Archived issues never enter the issue map,
                    // so links to them are later dropped.
                    if (ARCHIVED.equalsIgnoreCase(issue.getString("archived"))) {
                        state.countArchivedIssue(projectId);
                        continue;
                    }
                    state.countActiveIssue(projectId, issueId);
                    // addIssueUser ignores null or empty keys, so an unassigned issue contributes
                    // only its reporter.
                    state.addIssueUser(projectId, issue.getString("reporter"));
                    state.addIssueUser(projectId, issue.getString("assignee"));
                    // A null timestamp is skipped; recordIssueUpdated keeps only the latest
                    // instant per project.
                    Timestamp updated = issue.getTimestamp("updated");
                    if (updated != null) {
                        state.recordIssueUpdated(projectId, updated.toInstant());
                    }
                }
            }
            progress.update(100, message(scanned, scanned));
            LOG.debug("Scanned {} issues", scanned);
        }
    }

    private static String message(long scanned, long total) {
        return "Scanned %,d of %,d issues".formatted(scanned, total);
    }

    /**
     * With 10,000, cancellation is noticed at most 9,999 rows after it is requested.
     */
    private static final int CANCELLATION_CHECK_INTERVAL = 10_000;
}
