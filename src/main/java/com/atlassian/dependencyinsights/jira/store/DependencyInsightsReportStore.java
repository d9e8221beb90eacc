package com.atlassian.dependencyinsights.jira.store;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.ReportSummary;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.atlassian.dependencyinsights.report.ReportArchiveStore;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Saves and loads published Dependency Insights reports.
 */
public interface DependencyInsightsReportStore extends ReportArchiveStore {

    /** Prepares a new draft report: writes are invisible until it is {@linkplain SnapshotWriter#publish() published}. */
    SnapshotWriter beginSnapshot() throws IOException;

    /** Returns the most recently published report summary, or empty if no report was ever generated. */
    Optional<ReportSummary> readSummary() throws IOException;

    /** Returns the thresholds applied to the most recently published report, or empty if no report was ever generated. */
    Optional<DependencyThresholds> readThresholds() throws IOException;

    /** Loads a full report for a project from the last published report. */
    Optional<ProjectReport> readProject(String projectId) throws IOException;

    /** Returns the last published report's summary together with all project reports. */
    Optional<ReportMeasurements> readMeasurements() throws IOException;

    /** Loads a cluster report by cluster key from the last published report. */
    Optional<ClusterReport> readCluster(String clusterKey) throws IOException;

    /** Report summary and all project reports. */
    record ReportMeasurements(ReportSummary summary, List<ProjectReport> projects) {}

    /** Writes one report snapshot. */
    interface SnapshotWriter extends AutoCloseable {
        /**
         * Goes into the draft only; readers see it after publish().
         */
        void writeProject(ProjectReport report) throws IOException;

        /**
         * Goes into the draft only; readers see it after publish().
         */
        void writeCluster(ClusterReport report) throws IOException;

        /**
         * Goes into the draft only; readers see it after publish().
         */
        void writeSummary(ReportSummary summary) throws IOException;

        /** Replaces the published report with this one. */
        void publish() throws IOException;

        /**
         * Declares no checked exception, so try-with-resources needs no extra catch. Closing
         * without publish() leaves the draft invisible.
         */
        @Override
        void close();
    }
}
