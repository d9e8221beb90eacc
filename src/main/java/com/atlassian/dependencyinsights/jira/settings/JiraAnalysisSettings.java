/*
 * Stores dependency thresholds as JSON in a Jira application property and, when they change after
 * a report was published, rebuilds that report under the new values. thresholds() returns the
 * defaults when the property was never set. setThresholds reads the published report's
 * measurements from the store, reclusters its projects, writes a new snapshot through
 * ReportAssembler and publishes it. Only then does it save the property, so a failure or
 * cancellation during reprocessing leaves the previous setting stored.
 */
package com.atlassian.dependencyinsights.jira.settings;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.ReportSummary;
import com.atlassian.dependencyinsights.jira.scan.AnalysisProgress;
import com.atlassian.dependencyinsights.jira.scan.ProjectDependencyClusterer;
import com.atlassian.dependencyinsights.jira.store.DependencyInsightsReportStore;
import com.atlassian.dependencyinsights.jira.store.ReportAssembler;
import com.atlassian.dependencyinsights.task.MonitoredTask;
import com.atlassian.jira.config.properties.ApplicationProperties;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Loads and persists analysis settings: dependency thresholds as an Application Property.
 */
@Component
public final class JiraAnalysisSettings implements AnalysisSettingsStore {

    /**
     * Key of the application property that holds the thresholds as JSON; an absent value means the
     * defaults apply.
     */
    public static final String THRESHOLDS_PROPERTY = "dependency.insights.thresholds";

    private final ApplicationProperties properties;
    private final DependencyInsightsReportStore store;
    /**
     * With FAIL_ON_MISSING_CREATOR_PROPERTIES, stored JSON that lacks any constructor property is
     * rejected instead of silently filled with defaults.
     */
    private final ObjectMapper mapper = JsonMapper.builder()
            .enable(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES).build();

    @Inject
    public JiraAnalysisSettings(final ApplicationProperties properties, final DependencyInsightsReportStore store) {
        this.properties = properties;
        this.store = store;
    }

    @Override
    public DependencyThresholds thresholds() {
        final String configured = properties.getString(THRESHOLDS_PROPERTY);
        // Null means the thresholds were never saved.
        if (configured == null) {
            return DependencyThresholds.DEFAULTS;
        }
        try {
            return mapper.readValue(configured, DependencyThresholds.class);
        } catch (final JacksonException e) {
            // Malformed or incomplete JSON does not fall back to the defaults; callers get an
            // IllegalArgumentException that wraps the Jackson error.
            throw new IllegalArgumentException("Invalid dependency thresholds", e);
        }
    }

    @Override
    public void setThresholds(final DependencyThresholds values, final MonitoredTask.Progress taskProgress)
            throws IOException, InterruptedException {
        // Serialising first means an encoding failure is raised before the published report is
        // touched.
        final String encoded = mapper.writeValueAsString(values);

        // Nothing published yet, or nothing changed: there is no report to reprocess, so the new
        // thresholds only take effect with the next analysis.
        final Optional<DependencyThresholds> applied = store.readThresholds();
        // Relies on DependencyThresholds.equals; equal values skip reprocessing but are still
        // written to the property below.
        if (applied.isPresent() && !applied.get().equals(values)) {
            taskProgress.update(0, "Reapplying dependency thresholds");
            // The store reported applied thresholds but has no measurements, so this fails with
            // IOException and the property is left unchanged.
            final DependencyInsightsReportStore.ReportMeasurements latest = store.readMeasurements()
                    .orElseThrow(() -> new IOException("Missing report"));
            final ReportSummary summary = latest.summary();
            final List<ProjectReport> projects = latest.projects();
            // Only clustering is recomputed, from the project measurements already stored;
            // projects are not rescanned.
            final List<ClusterReport> clusters = ProjectDependencyClusterer.clusterReports(projects, values);

            // The writer is closed whether or not publish is reached; per the store's contract,
            // unpublished writes stay invisible and the old report remains current.
            try (DependencyInsightsReportStore.SnapshotWriter writer = store.beginSnapshot()) {
                final AnalysisProgress progress = AnalysisProgress.of(taskProgress);
                // The original generation time and overview are carried over, while the new
                // thresholds go into the rewritten report.
                new ReportAssembler(projects, clusters, values).write(
                        writer, summary.generatedAt(), summary.overview(), progress);
                // ReportAssembler checks for cancellation only before each item, so a cancel
                // arriving after the last write would otherwise still publish.
                if (progress.isCanceled()) {
                    throw new InterruptedException("Cancelled before publishing the report");
                }
                writer.publish();
            }
        }
        // Stored only once any reprocessed report has been published.
        properties.setString(THRESHOLDS_PROPERTY, encoded);
    }
}
