/*
 * Groups projects into clusters by connecting any two that share a scheme, share a board, or are
 * linked by issues strongly enough for the thresholds. Both entry points turn their input into
 * ClusterProject values and hand them to a ClusterBuilder. The builder sorts by project key, runs
 * a union-find over the sorted positions in the order schemes, boards, issue links, and then
 * collects each connected group of two or more. clusterReports returns those groups for existing
 * project reports, while cluster writes each group's key back onto the scanned projects held in
 * the analysis state.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.Board;
import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectRef;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ProjectDependencyClusterer {

    /**
     * Rebuilds clusters from already-built project reports without touching any analysis state;
     * the result lists only groups of at least two projects, ordered by cluster key.
     */
    public static List<ClusterReport> clusterReports(
            final List<ProjectReport> projectReports,
            final DependencyThresholds thresholds) {
        return new ClusterBuilder(projectReports.stream().map(ClusterProject::from).toList(), thresholds).build();
    }

    /**
     * Runs inside the cluster-analysis progress phase, which the try-with-resources closes even if
     * a step throws. Each project in a returned cluster gets that cluster's key, while projects
     * left alone in their group get no assignCluster call here.
     */
    void cluster(final JiraDependencyAnalysisState state, final DependencyThresholds thresholds) {
        try (final AnalysisProgress progress = state.progressOf(AnalysisPhase.ANALYSING_CLUSTERS)) {
            progress.update(0, "Analysing clusters");
            final List<ClusterProject> projects =
                    state.scannedProjects().values().stream().map(ClusterProject::from).toList();
            new ClusterBuilder(projects, thresholds).build()
                    .forEach(cluster -> cluster.projects()
                            .forEach(project -> state.scannedProjects()
                                    .get(project.projectId())
                                    .assignCluster(cluster.clusterKey())));
            progress.update(100, "Analysed clusters");
        }
    }

    /**
     * Common input shape for the builder, so scanned projects and saved reports cluster the same
     * way; linkedProjects maps a linked project's id to the strength compared against the
     * issue-link threshold.
     */
    private record ClusterProject(
            ProjectRef ref,
            Map<SharedSchemeType, SharedScheme> sharedSchemes,
            Collection<Board> boards,
            Map<Long, Double> linkedProjects) {

        /**
         * Keeps one map entry per linked id, with its strength from issueLinkStrength; a repeated
         * id would make Collectors.toMap throw IllegalStateException.
         */
        private static ClusterProject from(final JiraDependencyAnalysisState.ScannedProject project) {
            return new ClusterProject(
                    new ProjectRef(project.project.getId(), project.key(), project.project.getName()),
                    project.sharedSchemes,
                    project.boards,
                    project.linkedProjectIds().stream()
                            .collect(Collectors.toMap(Function.identity(), project::issueLinkStrength)));
        }

        /**
         * Same mapping from a saved report; two linked entries with the same project id would make
         * Collectors.toMap throw IllegalStateException.
         */
        private static ClusterProject from(final ProjectReport project) {
            return new ClusterProject(
                    new ProjectRef(project.projectId(), project.projectKey(), project.projectName()),
                    project.sharedSchemes(),
                    project.boards(),
                    project.linkedProjects().stream()
                            .collect(Collectors.toMap(
                                    ProjectReport.LinkedProject::projectId,
                                    ProjectReport.LinkedProject::strength)));
        }
    }

    /**
     * Groups projects with a union-find over their positions in key order.
     */
    private static final class ClusterBuilder {
        private final List<ClusterProject> projects;
        private final DependencyThresholds thresholds;
        /**
         * Maps a project id to its index in the sorted list, so issue links, which name target
         * projects by id, can be turned into union-find nodes.
         */
        private final Map<Long, Integer> positions = new HashMap<>();
        /**
         * Union-find parent of each sorted position; a position that is its own parent is a root.
         * join always keeps the smaller root, so the root of every group is its lowest position,
         * which is its first key in sort order.
         */
        private final int[] parents;

        private ClusterBuilder(
                final Collection<ClusterProject> reports,
                final DependencyThresholds thresholds) {
            this.thresholds = thresholds;
            // Sorting by key fixes the positions, which makes the chosen root and cluster key
            // independent of input order.
            this.projects = reports.stream()
                    .sorted(Comparator.comparing(project -> project.ref().projectKey()))
                    .toList();
            this.parents = new int[this.projects.size()];
            // Must run before any join, since it seeds every position as its own root.
            indexProjects();
        }

        private void indexProjects() {
            for (int position = 0; position < projects.size(); position++) {
                positions.put(projects.get(position).ref().projectId(), position);
                this.parents[position] = position;
            }
        }

        /**
         * The three passes only merge groups, so their order does not change the final groups;
         * clusterReports reads the groups after all of them.
         */
        private List<ClusterReport> build() {
            joinSharedSchemes();
            joinSharedBoards();
            joinIssueLinkedProjects();
            return clusterReports();
        }

        private void joinSharedSchemes() {
            // Remembers the first position seen for each scheme type and id, and each later
            // project on that scheme joins it. Example: positions 0, 2 and 5 on workflow scheme 10
            // give join(0, 2) and then join(0, 5).
            final Map<SchemeKey, Integer> firstMembers = new HashMap<>();
            for (int position = 0; position < projects.size(); position++) {
                for (final Map.Entry<SharedSchemeType, SharedScheme> scheme :
                        projects.get(position).sharedSchemes().entrySet()) {
                    // A strength below the schemes threshold means the project takes no part in
                    // that scheme's grouping.
                    if (scheme.getValue().strength() < thresholds.schemes()) {
                        continue;
                    }
                    final SchemeKey key = new SchemeKey(
                            scheme.getKey(), scheme.getValue().id());
                    // putIfAbsent returns null for the first project on a scheme, which only
                    // registers itself.
                    final Integer first = firstMembers.putIfAbsent(key, position);
                    if (first != null) {
                        join(first, position);
                    }
                }
            }
        }

        private void joinSharedBoards() {
            final Map<Long, Integer> firstMembers = new HashMap<>();
            for (int position = 0; position < projects.size(); position++) {
                for (final Board board : projects.get(position).boards()) {
                    // Boards of zero or negative strength are skipped even when the boards
                    // threshold would let them pass.
                    if (board.strength() <= 0 || board.strength() < thresholds.boards()) {
                        continue;
                    }
                    final Integer first = firstMembers.putIfAbsent(board.id(), position);
                    if (first != null) {
                        join(first, position);
                    }
                }
            }
        }

        private void joinIssueLinkedProjects() {
            for (int source = 0; source < projects.size(); source++) {
                for (final Map.Entry<Long, Double> dependency :
                        projects.get(source).linkedProjects().entrySet()) {
                    // Links weaker than the issue-links threshold are ignored. A link counts in
                    // both directions, since join merges both groups.
                    if (dependency.getValue() < thresholds.issueLinks()) {
                        continue;
                    }
                    // A linked project that is not among the projects being clustered has no
                    // position and is skipped.
                    final Integer target = positions.get(dependency.getKey());
                    if (target != null) {
                        join(source, target);
                    }
                }
            }
        }

        private List<ClusterReport> clusterReports() {
            // Groups of one are dropped. Members come in position order, so the first has the
            // lowest key and names the cluster; for example, members ABC and DEF give cluster key
            // ABC.
            return clusterMembers().values().stream()
                    .filter(members -> members.size() > 1)
                    .map(members -> new ClusterReport(
                            members.getFirst().projectKey(), thresholds, members))
                    .sorted(Comparator.comparing(ClusterReport::clusterKey))
                    .toList();
        }

        private Map<Integer, List<ProjectRef>> clusterMembers() {
            // Keys are roots from rootOf, so all positions in one group land in the same list,
            // added in ascending position order.
            final Map<Integer, List<ProjectRef>> membersByRoot = new HashMap<>();
            for (int position = 0; position < projects.size(); position++) {
                final ProjectRef project = projects.get(position).ref();
                membersByRoot
                        .computeIfAbsent(rootOf(position), ignored -> new ArrayList<>())
                        .add(project);
            }
            return membersByRoot;
        }

        private void join(final int first, final int second) {
            final int firstRoot = rootOf(first);
            final int secondRoot = rootOf(second);
            // Linking the larger root under the smaller keeps the lowest position as root.
            // Example: roots 3 and 1 set parents[3] = 1; equal roots write parents[r] = r and
            // change nothing.
            parents[Math.max(firstRoot, secondRoot)] = Math.min(firstRoot, secondRoot);
        }

        // Finds the root with path halving.
        private int rootOf(int project) {
            // Each step points the node at its grandparent before moving there, which shortens
            // later lookups. Example: with 3→2→1→0 and 0 its own parent, rootOf(3) sets parents[3]
            // = 1, moves to 1, sets parents[1] = 0, moves to 0 and returns 0.
            while (parents[project] != project) {
                parents[project] = parents[parents[project]];
                project = parents[project];
            }
            return project;
        }
    }
}
