/*
 * Builds a complete report snapshot from project reports and precomputed clusters, independent of
 * the storage behind the writer. The constructor builds a dependency graph over all projects and
 * indexes each project's cluster key and each cluster's size. write then, for each project,
 * attaches dependencies computed from the graph with the thresholds and the project's cluster key,
 * writes the project, and collects its summary. Cluster reports follow, then one ReportSummary
 * tying them together. Publishing is left to the caller.
 */
package com.atlassian.dependencyinsights.jira.store;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.InstanceOverview;
import com.atlassian.dependencyinsights.jira.report.ProjectRef;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.ProjectSummary;
import com.atlassian.dependencyinsights.jira.report.ReportSummary;
import com.atlassian.dependencyinsights.jira.scan.AnalysisProgress;
import com.atlassian.dependencyinsights.jira.scan.DependencyGraph;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles a report from scanned data (and dependencies and clusters derived from it)
 * regardless of where it is stored.
 */
public final class ReportAssembler {

    private final List<ProjectReport> projects;
    private final List<ClusterReport> clusters;
    private final DependencyThresholds thresholds;
    private final DependencyGraph graph;
    /**
     * Project id to cluster key; if a project were listed in two clusters, the later cluster would
     * overwrite the earlier one.
     */
    private final Map<Long, String> clusterKeys = new HashMap<>();
    /**
     * Cluster key to member count, e.g. a cluster listing three projects maps to 3.
     */
    private final Map<String, Integer> clusterSizes = new HashMap<>();

    public ReportAssembler(
            final List<ProjectReport> projects,
            final List<ClusterReport> clusters,
            final DependencyThresholds thresholds) {
        this.projects = projects;
        this.clusters = clusters;
        this.thresholds = thresholds;
        // Built once from all projects and reused for every project's dependencies in write.
        this.graph = new DependencyGraph(projects);
        for (final ClusterReport cluster : clusters) {
            clusterSizes.put(cluster.clusterKey(), cluster.projects().size());
            for (final ProjectRef project : cluster.projects()) {
                clusterKeys.put(project.projectId(), cluster.clusterKey());
            }
        }
    }

    /** Writes every project report (with dependencies), cluster report and the summary tying them together. */
    public void write(
            final DependencyInsightsReportStore.SnapshotWriter writer,
            final Instant generatedAt,
            final InstanceOverview overview,
            final AnalysisProgress progress)
            throws IOException, InterruptedException {
        final var summaries = new ArrayList<ProjectSummary>(projects.size());
        for (final ProjectReport project : projects) {
            // Checked before each project, so a cancel stops at the next item and leaves the
            // unpublished snapshot incomplete.
            checkCanceled(progress);
            // A project absent from clusterKeys gets a null cluster key from get.
            final ProjectReport completed = project.withDependencies(graph.dependencies(project, thresholds))
                    .withCluster(clusterKeys.get(project.projectId()));
            writer.writeProject(completed);
            // Projects outside any cluster get a cluster size of 0.
            summaries.add(completed.toSummary(
                    clusterSizes.getOrDefault(completed.dependencyCluster(), 0)));
            // summaries.size() equals the number of projects written so far, e.g. after the second
            // of ten projects this reports 2 of 10.
            progress.update(
                    summaries.size(),
                    projects.size(),
                    "Written %,d of %,d project reports".formatted(summaries.size(), projects.size()));
        }
        // Clusters are written as given, without checking them against the written projects.
        for (final ClusterReport cluster : clusters) {
            checkCanceled(progress);
            writer.writeCluster(cluster);
        }
        // The summary holds the thresholds applied by this run, not the instance's current settings.
        writer.writeSummary(new ReportSummary(
                ReportSummary.CURRENT_SCHEMA_VERSION, generatedAt, summaries, overview, thresholds));
    }

    /**
     * Throws instead of returning a flag so that write unwinds at once and its caller can skip
     * publishing.
     */
    private static void checkCanceled(final AnalysisProgress progress) throws InterruptedException {
        if (progress.isCanceled()) {
            throw new InterruptedException("Cancelled while writing the report");
        }
    }
}
