package com.atlassian.dependencyinsights.jira.task;

import com.atlassian.dependencyinsights.jira.analytics.AnalyticsEmittingAnalysisProgress;
import com.atlassian.dependencyinsights.jira.scan.AnalysisPhase;
import com.atlassian.dependencyinsights.jira.scan.AnalysisProgress;
import com.atlassian.dependencyinsights.jira.scan.CollectionResult;
import com.atlassian.dependencyinsights.jira.scan.DependencyInsightsCollector;
import com.atlassian.dependencyinsights.jira.store.DependencyInsightsReportStore;
import com.atlassian.dependencyinsights.jira.store.ReportAssembler;
import com.atlassian.dependencyinsights.task.MonitoredTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.util.profiling.Ticker;
import com.atlassian.util.profiling.Timers;

import java.io.IOException;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A triggered {@link MonitoredTask} that collects dependency insights on behalf of the triggering
 * user and writes them as a new snapshot into the {@link DependencyInsightsReportStore}. It sets up
 * and cleans up Jira's thread-locals around the run, and reports progress and cancellation via the
 * {@link Progress} handle.
 *
 * <p>A failure or cancellation before {@link DependencyInsightsReportStore.SnapshotWriter#publish()}
 * leaves the new snapshot unpublished.
 */
public final class JiraAnalyzeDependenciesTask implements MonitoredTask {
    private static final Logger LOG = LoggerFactory.getLogger(JiraAnalyzeDependenciesTask.class);

    private final DependencyInsightsCollector collector;
    private final DependencyInsightsReportStore store;
    private final ApplicationUser triggeringUser;
    private final JiraThreadLocalUtil jiraThreadLocalUtil;
    private final EventPublisher eventPublisher;

    JiraAnalyzeDependenciesTask(
            DependencyInsightsCollector collector,
            DependencyInsightsReportStore store,
            ApplicationUser triggeringUser,
            JiraThreadLocalUtil jiraThreadLocalUtil,
            EventPublisher eventPublisher) {
        this.collector = collector;
        this.store = store;
        this.triggeringUser = triggeringUser;
        this.jiraThreadLocalUtil = jiraThreadLocalUtil;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void run(Progress taskProgress) throws Exception {
        // Thread-locals are set up before anything else runs on this worker thread. The finally
        // block clears them even when collection or writing fails.
        jiraThreadLocalUtil.preCall();
        try {
            // Each phase publishes its succeeded, cancelled or failed analytics event when it closes.
            final AnalysisProgress progress =
                    new AnalyticsEmittingAnalysisProgress(AnalysisProgress.of(taskProgress), eventPublisher);
            try (Ticker ignored = Timers.start("DependencyInsights.analysis")) {
                // Collection runs as the user captured when the task was created, not as whoever
                // the worker thread might hold.
                final CollectionResult result = collector.collect(progress, triggeringUser);
                writeSnapshot(result, progress);
            } catch (InterruptedException e) {
                LOG.info("Analyze dependencies task was cancelled: {}", e.getMessage());
            }
        } finally {
            jiraThreadLocalUtil.postCall(LOG);
        }
    }

    private void writeSnapshot(final CollectionResult result, final AnalysisProgress progress)
            throws IOException, InterruptedException {
        // Closing the writer without reaching publish() leaves this snapshot unpublished. So a
        // failure at any step here never exposes a partial report.
        try (DependencyInsightsReportStore.SnapshotWriter writer = store.beginSnapshot()) {
            // The writing sub-range is closed before the cancellation check, so the phase ends
            // whether or not the run is then cancelled.
            try (var subProgress = progress.subRange(AnalysisPhase.WRITING_REPORT)) {
                new ReportAssembler(result.projects(), result.clusters(), result.thresholds())
                        .write(writer, Instant.now(), result.overview(), subProgress);
            }
            // Check for cancellation explicitly before publishing, so a cancelled run never
            // publishes its snapshot.
            if (progress.isCanceled()) {
                throw new InterruptedException("Cancelled before publishing the report");
            }
            // Publishing is always the last step. It is reached only after a full write with no
            // cancellation.
            writer.publish();
        }
    }
}
