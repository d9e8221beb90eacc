/*
 * Checks JiraAnalysisSettings, which keeps dependency thresholds in ApplicationProperties and,
 * when they change while a report is stored, reclusters that report in SharedHomeReportStore.
 * Progress messages are recorded so the test can tell whether a reclustering task ran. Reports
 * live in a JUnit temp folder reached through a FolderJiraHome.
 */
package com.atlassian.dependencyinsights.jira.settings;

import static com.atlassian.dependencyinsights.jira.report.TestReports.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.dependencyinsights.jira.report.InstanceOverview;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.dependencyinsights.jira.scan.ProjectDependencyClusterer;
import com.atlassian.dependencyinsights.jira.store.DependencyInsightsReportStore;
import com.atlassian.dependencyinsights.jira.store.ReportAssembler;
import com.atlassian.dependencyinsights.jira.store.SharedHomeReportStore;
import com.atlassian.dependencyinsights.task.MonitoredTask;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.FolderJiraHome;
import standin.host.InMemoryApplicationProperties;

class JiraAnalysisSettingsTest {
    /**
     * Under these values the two priority-scheme projects below no longer cluster, while they do
     * under the defaults.
     */
    private static final DependencyThresholds STRICT = new DependencyThresholds(0.001, 0.6, 0.01);

    private final ApplicationProperties properties = new InMemoryApplicationProperties();
    private final List<String> progress = new ArrayList<>();
    /**
     * Records every message; isCanceled always answers false, so a started reclustering runs to
     * its end.
     */
    private final MonitoredTask.Progress taskProgress = new MonitoredTask.Progress() {
        @Override
        public void update(int percentage, String message) {
            progress.add(message);
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    };
    @TempDir
    Path home;

    @Test
    void reclustersOnlyWhenAReportExistsAndTheThresholdsChanged() throws Exception {
        final SharedHomeReportStore store = store();
        final JiraAnalysisSettings settings = new JiraAnalysisSettings(properties, store);
        // No report is stored yet, so setting thresholds starts no task and writes no summary.
        settings.setThresholds(DependencyThresholds.DEFAULTS, taskProgress);
        assertEquals(List.of(), progress);
        assertEquals(Optional.empty(), store.readSummary());

        // Two projects on a priority scheme of three (0.5) cluster under the defaults, not under STRICT.
        final Map<SharedSchemeType, SharedScheme> priority = Map.of(SharedSchemeType.PRIORITY, new SharedScheme(30, 3));
        final List<ProjectReport> projects = List.of(project(1, "A", priority, List.of()), project(2, "B", priority, List.of()));
        // Publishes a snapshot clustered under the defaults, which gives B the cluster named A.
        try (DependencyInsightsReportStore.SnapshotWriter writer = store.beginSnapshot()) {
            new ReportAssembler(projects, ProjectDependencyClusterer.clusterReports(projects, DependencyThresholds.DEFAULTS),
                    DependencyThresholds.DEFAULTS).write(writer, Instant.EPOCH, overview(), (percentage, message) -> {});
            writer.publish();
        }
        // The thresholds are unchanged while a report is present, so no task starts and B keeps
        // its cluster.
        settings.setThresholds(DependencyThresholds.DEFAULTS, taskProgress);
        assertEquals(List.of(), progress);
        assertEquals("A", store.readProject("B").orElseThrow().dependencyCluster());

        // The thresholds change while a report is present. The first message is the reapplying
        // one, the store saves STRICT, B leaves its cluster, and the summary keeps its EPOCH
        // generatedAt instead of taking the rerun's time.
        settings.setThresholds(STRICT, taskProgress);
        assertEquals(List.of("Reapplying dependency thresholds"), progress.subList(0, 1));
        assertEquals(Optional.of(STRICT), store.readThresholds());
        assertNull(store.readProject("B").orElseThrow().dependencyCluster());
        assertEquals(Instant.EPOCH, store.readSummary().orElseThrow().generatedAt());
        assertEquals(STRICT, settings.thresholds());
    }

    @Test
    void anUnparsableStoredValueIsRefusedAndAnUnsetOneIsTheDefaults() {
        final JiraAnalysisSettings settings = new JiraAnalysisSettings(properties, store());
        assertEquals(DependencyThresholds.DEFAULTS, settings.thresholds());
        // The stored JSON has only two of the three thresholds, so reading it throws instead of
        // filling the gap with defaults.
        properties.setString(JiraAnalysisSettings.THRESHOLDS_PROPERTY, "{\"issueLinks\":0.1,\"schemes\":0.1}");
        assertThrows(IllegalArgumentException.class, settings::thresholds);
    }

    private SharedHomeReportStore store() {
        // Each call builds a new store over the same temp folder.
        return new SharedHomeReportStore(new FolderJiraHome(home.toFile()));
    }

    private static InstanceOverview overview() {
        // Fixed counts; nothing in the test reads them back.
        return new InstanceOverview(2, 0, 0, 0, 0, 0, 2, 0, 0, 0);
    }
}
