/*
 * Checks SharedHomeReportStore's snapshot cycle. A writer from beginSnapshot collects project and
 * summary entries that readers see only after publish. Publishing a snapshot that began earlier
 * with an older summary does not replace a newer one. Keys that would leave the base folder read
 * as absent and are refused on write.
 */
package com.atlassian.dependencyinsights.jira.store;

import static com.atlassian.dependencyinsights.jira.report.TestReports.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.ReportSummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedHomeReportStoreTest {
    @TempDir
    Path baseDir;

    @Test
    void aDraftStaysInvisibleUntilPublishedAndTheNewestSnapshotReplacesTheOthers() throws Exception {
        final SharedHomeReportStore store = new SharedHomeReportStore(baseDir);
        publish(store, Instant.EPOCH);
        // This draft's summary is later than any other, yet it stays unread both while open and
        // after it is closed without publish.
        try (DependencyInsightsReportStore.SnapshotWriter draft = store.beginSnapshot()) {
            draft.writeSummary(new ReportSummary(Instant.MAX, List.of()));
            assertEquals(Instant.EPOCH, store.readSummary().orElseThrow().generatedAt());
        }
        assertEquals(Instant.EPOCH, store.readSummary().orElseThrow().generatedAt());

        // After the second publish, its summary is the one read, "web" finds the project stored as
        // WEB, and only one snapshot- entry remains in the base folder.
        publish(store, Instant.parse("2025-01-01T00:00:00Z"));
        assertEquals(Instant.parse("2025-01-01T00:00:00Z"), store.readSummary().orElseThrow().generatedAt());
        assertEquals("WEB", store.readProject("web").orElseThrow().projectKey());
        try (Stream<Path> entries = Files.list(baseDir)) {
            assertEquals(1, entries.filter(p -> p.getFileName().toString().startsWith("snapshot-")).count());
        }
    }

    @Test
    void anOlderRunPublishedLastKeepsTheNewerSnapshot() throws Exception {
        final SharedHomeReportStore store = new SharedHomeReportStore(baseDir);
        // This writer begins before the 2025 snapshot and publishes after it, yet the reader still
        // sees 2025, so publish order alone does not decide.
        try (DependencyInsightsReportStore.SnapshotWriter older = store.beginSnapshot()) {
            older.writeSummary(new ReportSummary(Instant.EPOCH, List.of()));
            publish(store, Instant.parse("2025-01-01T00:00:00Z"));
            older.publish();
        }
        assertEquals(Instant.parse("2025-01-01T00:00:00Z"), store.readSummary().orElseThrow().generatedAt());
    }

    @Test
    void keysThatCouldLeaveTheFolderAreRefused() throws Exception {
        final SharedHomeReportStore store = new SharedHomeReportStore(baseDir);
        publish(store, Instant.EPOCH);
        // Keys that climb out of the folder read as absent even with a published snapshot present.
        assertEquals(Optional.empty(), store.readProject("../../summary"));
        assertEquals(Optional.empty(), store.readCluster("../WEB"));
        try (DependencyInsightsReportStore.SnapshotWriter writer = store.beginSnapshot()) {
            // Writing a project whose key would leave the folder throws.
            final ProjectReport escaping = project(2, "../x", Map.of(), List.of());
            assertThrows(IllegalArgumentException.class, () -> writer.writeProject(escaping));
        }
    }

    /**
     * Writes one project, WEB, and a summary, then publishes; the writer closes only after
     * publish.
     */
    private static void publish(SharedHomeReportStore store, Instant generatedAt) throws Exception {
        try (DependencyInsightsReportStore.SnapshotWriter writer = store.beginSnapshot()) {
            writer.writeProject(project(1, "WEB", Map.of(), List.of()));
            writer.writeSummary(new ReportSummary(generatedAt, List.of()));
            writer.publish();
        }
    }
}
