/*
 * Streams every IssueLink row once and maps both ends to projects through the issue-to-project map
 * that the issue scan fills in the shared state. It therefore has to run after IssueScanner. Links
 * with a missing end, or an end the state does not know, are skipped. The rest go to
 * state.addIssueLink, which tallies per-project totals and per-pair counts. Progress is reported
 * under the SCANNING_LINKS phase, and cancellation is polled only every
 * CANCELLATION_CHECK_INTERVAL rows.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;

import jakarta.inject.Inject;

import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads the instance's issue links and accumulates them per project pair.
 */
@Component
public class IssueLinkScanner {
    private static final Logger LOG = LoggerFactory.getLogger(IssueLinkScanner.class);

    private static final String LINK_ENTITY = "IssueLink";
    /**
     * Only the two issue id columns are fetched, which keeps each streamed row small.
     */
    private static final List<String> FIELDS = List.of("source", "destination");

    private final OfBizDelegator ofBizDelegator;

    @Inject
    public IssueLinkScanner(OfBizDelegator ofBizDelegator) {
        this.ofBizDelegator = ofBizDelegator;
    }

    public void scan(JiraDependencyAnalysisState state) throws InterruptedException {
        try (AnalysisProgress progress = state.progressOf(AnalysisPhase.SCANNING_LINKS)) {
            long scanned = 0;
            long intoOtherProjects = 0;
            // The total is counted before the iterator opens, so rows changed during the scan can
            // make scanned end up different from total.
            long total = countLinks();
            // try-with-resources closes the database cursor even when cancellation or an exception
            // leaves the loop early.
            try (OfBizListIterator links = ofBizDelegator.findListIteratorByCondition(
                    LINK_ENTITY, null, null, FIELDS, null, null)) {
                GenericValue link;
                while ((link = links.next()) != null) {
                    scanned++;
                    // Cancellation is checked only at rows 10,000, 20,000 and so on, so a request
                    // is noticed at the next multiple. Throwing leaves the state partly filled
                    // with links.
                    if (scanned % CANCELLATION_CHECK_INTERVAL == 0 && progress.isCanceled()) {
                        throw new InterruptedException("Cancelled while scanning issue links");
                    }
                    progress.update(scanned, total, message(scanned, total));

                    Long source = link.getLong("source");
                    Long destination = link.getLong("destination");
                    if (source == null || destination == null) {
                        continue;
                    }
                    Long sourceProjectId = state.projectOf(source);
                    Long destinationProjectId = state.projectOf(destination);
                    // projectOf returns null for any issue that countActiveIssue never recorded,
                    // which includes issues of projects missing from the state.
                    if (sourceProjectId == null || destinationProjectId == null) {
                        // Link to an issue outside the scanned set (e.g. archived issue).
                        continue;
                    }
                    if (!sourceProjectId.equals(destinationProjectId)) {
                        // Only feeds the debug log; same-project links are still passed on below,
                        // so they count toward the project's link total.
                        intoOtherProjects++;
                    }
                    state.addIssueLink(sourceProjectId, destinationProjectId);
                }
            }
            // Reporting scanned of scanned makes the final message consistent even when the
            // earlier total has drifted.
            progress.update(100, message(scanned, scanned));
            LOG.debug(
                    "Scanned {} issue links, {} of which cross project boundaries",
                    scanned,
                    intoOtherProjects);
        }
    }

    private long countLinks() {
        try {
            return ofBizDelegator.getDelegatorInterface().countAll(LINK_ENTITY);
        } catch (GenericEntityException e) {
            throw new DataAccessException("Failed to count IssueLink entities", e);
        }
    }

    private static String message(long scanned, long total) {
        return "Scanned %,d of %,d issue links".formatted(scanned, total);
    }

    /**
     * Package-visible so the interval can be shared; with 10,000, a scan of 25,000 links checks
     * cancellation twice.
     */
    static final int CANCELLATION_CHECK_INTERVAL = 10_000;
}
