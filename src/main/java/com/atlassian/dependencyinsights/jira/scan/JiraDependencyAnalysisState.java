/*
 * Holds the mutable per-run aggregates, keyed by project id, that the scanners write and the
 * report builders read. Projects must be registered with addProject first, because most recording
 * methods silently ignore unknown project ids. The issue scan fills projectIdByIssueId, which the
 * link scan then reads through projectOf. toProjectReports and toClusterReports turn the collected
 * data into sorted lists. The maps are plain and unsynchronized, so concurrent writers would need
 * outside coordination.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.Board;
import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectRef;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;
import com.atlassian.dependencyinsights.jira.report.UserRef;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.atlassian.jira.project.Project;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The scanners' record of what they have learned about the current Jira instance.
 * It maps issues to their projects, collects per-project aggregates and turns them
 * into project and cluster reports.
 */
public final class JiraDependencyAnalysisState {
    /** The scanners report their phases against this analysis's progress. */
    private final AnalysisProgress progress;

    /**
     * Called at most once per non-null result for each key, thanks to the resolvedUsers cache.
     */
    private final Function<String, UserRef> userResolver;
    /**
     * Insertion-ordered, which decides the member order inside each cluster report.
     */
    private final Map<Long, ScannedProject> projectsById = new LinkedHashMap<>();
    /**
     * Only active issues of registered projects are entered here.
     */
    private final Map<Long, Long> projectIdByIssueId = new HashMap<>();
    private final Map<String, UserRef> resolvedUsers = new HashMap<>();

    public JiraDependencyAnalysisState(AnalysisProgress progress, Function<String, UserRef> userResolver) {
        this.progress = progress;
        this.userResolver = userResolver;
    }

    public AnalysisProgress progressOf(AnalysisPhase phase) {
        // Each phase reports against its own slice of the overall progress.
        return progress.subRange(phase);
    }

    public void addProject(Project project) {
        // Adding the same project id twice keeps the first entry and its aggregates.
        projectsById.computeIfAbsent(project.getId(), id -> new ScannedProject(project));
    }

    public void addBoard(long projectId, Board board) {
        // Boards for unknown projects are dropped; the set keeps each equal board only once.
        ScannedProject target = projectsById.get(projectId);
        if (target != null) {
            target.boards.add(board);
        }
    }

    public void countActiveIssue(long projectId, long issueId) {
        ScannedProject target = projectsById.get(projectId);
        if (target == null) {
            return;
        }
        target.issuesActive++;
        // If the same issue id is counted twice, the active count rises twice but the map keeps
        // one entry.
        projectIdByIssueId.put(issueId, projectId);
    }

    public void countArchivedIssue(long projectId) {
        ScannedProject target = projectsById.get(projectId);
        if (target != null) {
            target.issuesArchived++;
        }
    }

    public void addIssueUser(long projectId, String userKey) {
        ScannedProject target = projectsById.get(projectId);
        // Null or empty keys, such as a missing assignee, are ignored; duplicates collapse in the
        // set.
        if (target != null && userKey != null && !userKey.isEmpty()) {
            target.userKeys.add(userKey);
        }
    }

    public Long projectOf(long issueId) {
        return projectIdByIssueId.get(issueId);
    }

    public void recordIssueViewed(long projectId, Instant viewedAt) {
        ScannedProject target = projectsById.get(projectId);
        if (target == null) {
            return;
        }
        // Keeps the latest instant; an equal instant does not replace the stored one.
        if (target.lastViewedAt == null || viewedAt.isAfter(target.lastViewedAt)) {
            target.lastViewedAt = viewedAt;
        }
    }

    public void recordIssueUpdated(long projectId, Instant updatedAt) {
        ScannedProject target = projectsById.get(projectId);
        if (target == null) {
            return;
        }
        // Same latest-wins rule as recordIssueViewed.
        if (target.lastUpdatedAt == null || updatedAt.isAfter(target.lastUpdatedAt)) {
            target.lastUpdatedAt = updatedAt;
        }
    }

    public void addIssueLink(long sourceProjectId, long destinationProjectId) {
        ScannedProject source = projectsById.get(sourceProjectId);
        ScannedProject destination = projectsById.get(destinationProjectId);
        if (source == null || destination == null) {
            // links that start or end at a project outside the current scope
            // do not describe a connection within it.
            return;
        }
        // Link A->B adds one to each total and sets A.issueLinks[B] and B.issueLinks[A] to 1. A
        // self-link A->A adds two to A's total, because source and destination are the same
        // object, and adds nothing to issueLinks.
        source.issueLinksTotal++;
        destination.issueLinksTotal++;
        if (sourceProjectId == destinationProjectId) {
            return;
        }
        source.issueLinks.merge(destinationProjectId, 1L, Long::sum);
        destination.issueLinks.merge(sourceProjectId, 1L, Long::sum);
    }

    public void recordSharedScheme(long projectId, SharedSchemeType type, long schemeId, long projects) {
        // Schemes used by one project alone are not recorded. The project id must already be
        // registered here, because the lookup is not null-checked.
        if (projects > 1) {
            projectsById.get(projectId).sharedSchemes.put(type, new SharedScheme(schemeId, projects));
        }
    }

    public long totalActiveIssues() {
        return projectsById.values().stream().mapToLong(p -> p.issuesActive).sum();
    }

    public long totalArchivedIssues() {
        return projectsById.values().stream().mapToLong(p -> p.issuesArchived).sum();
    }

    public List<ClusterReport> toClusterReports() {
        return toClusterReports(DependencyThresholds.DEFAULTS);
    }

    public List<ClusterReport> toClusterReports(DependencyThresholds thresholds) {
        // Only projects that assignCluster has given a key are included. groupingBy keeps
        // encounter order inside each cluster, and the clusters are sorted by key.
        return projectsById.values().stream()
                .filter(project -> project.dependencyCluster != null)
                .collect(Collectors.groupingBy(project -> project.dependencyCluster)).entrySet().stream()
                .map(cluster -> new ClusterReport(cluster.getKey(), thresholds, toProjectRefs(cluster.getValue())))
                .sorted(Comparator.comparing(ClusterReport::clusterKey))
                .toList();
    }

    private List<ProjectRef> toProjectRefs(List<ScannedProject> members) {
        return members.stream()
                .map(member -> new ProjectRef(member.project.getId(), member.key(), member.project.getName()))
                .toList();
    }

    /**
     * Returns the live map, so package callers see and can change the state directly.
     */
    Map<Long, ScannedProject> scannedProjects() {
        return projectsById;
    }

    public List<ProjectReport> toProjectReports() throws InterruptedException {
        try (var phase = progressOf(AnalysisPhase.BUILDING_REPORTS)) {
            // Sorted by project key so the report order is stable, whatever order the projects
            // were added in.
            var scanned = projectsById.values().stream()
                    .sorted(Comparator.comparing(ScannedProject::key))
                    .toList();
            var reports = new ArrayList<ProjectReport>(scanned.size());
            for (var project : scanned) {
                // Checked before every project, so cancellation takes effect within one report.
                if (phase.isCanceled()) {
                    throw new InterruptedException("Cancelled while building project reports");
                }
                reports.add(toReport(project));
                phase.update(
                        reports.size(),
                        scanned.size(),
                        "Analysing projects (" + reports.size() + " of " + scanned.size() + ")");
            }
            // The copy is immutable, so callers cannot alter the returned list.
            return List.copyOf(reports);
        }
    }

    private ProjectReport toReport(ScannedProject scanned) {
        Project project = scanned.project;
        return new ProjectReport(
                project.getId(),
                project.getKey(),
                project.getName(),
                project.getProjectTypeKey() == null
                        ? null
                        : project.getProjectTypeKey().getKey(),
                projectLead(project),
                users(scanned.userKeys),
                scanned.issuesActive,
                scanned.issuesArchived,
                scanned.issueLinksTotal,
                linkedProjects(scanned),
                List.of(),
                scanned.dependencyCluster,
                scanned.lastViewedAt,
                scanned.lastUpdatedAt,
                boards(scanned.boards),
                scanned.sharedSchemes);
    }

    private static List<Board> boards(Set<Board> boards) {
        // Strongest board first, with ties broken by ascending id; for example, strengths 0.5 (id
        // 9), 0.8 (id 3) and 0.5 (id 2) give ids 3, 2, 9.
        return boards.stream()
                .sorted(Comparator.comparingDouble(Board::strength)
                        .reversed()
                        .thenComparingLong(Board::id))
                .toList();
    }

    private UserRef projectLead(Project project) {
        String leadKey = project.getLeadUserKey();
        // A null or empty lead key gives a null lead without calling the resolver.
        return leadKey == null || leadKey.isEmpty() ? null : resolve(leadKey);
    }

    private UserRef resolve(String userKey) {
        // If the resolver returns null, computeIfAbsent caches nothing, so the same key is
        // resolved again next time.
        return resolvedUsers.computeIfAbsent(userKey, userResolver);
    }

    private List<UserRef> users(Set<String> userKeys) {
        return userKeys.stream().map(this::resolve).sorted(Comparator.comparing(UserRef::key)).toList();
    }

    private List<ProjectReport.LinkedProject> linkedProjects(ScannedProject project) {
        // Every key in issueLinks was stored by addIssueLink only after both projects were found,
        // so this lookup finds a project.
        return project.issueLinks.entrySet().stream()
                .map(target -> {
                    ScannedProject linked = projectsById.get(target.getKey());
                    return new ProjectReport.LinkedProject(
                            target.getKey(),
                            linked.key(),
                            linked.project.getName(),
                            project.issueLinkStrength(target.getKey()),
                            target.getValue());
                })
                .sorted(Comparator.comparing(ProjectReport.LinkedProject::projectKey))
                .toList();
    }

    /** Working copy of everything the scanners learn about a single project. */
    static final class ScannedProject {
        final Project project;
        /**
         * Maps each other project's id to the number of links with it; same-project links are
         * never stored here.
         */
        private final Map<Long, Long> issueLinks = new HashMap<>();
        /**
         * Counts every link end in this project, including both ends of a self-link, so it is the
         * denominator of issueLinkStrength.
         */
        private long issueLinksTotal;
        private final Set<String> userKeys = new HashSet<>();
        /**
         * Stays null until assignCluster runs, and null keeps the project out of cluster reports.
         */
        private String dependencyCluster;
        final Set<Board> boards = new HashSet<>();
        final Map<SharedSchemeType, SharedScheme> sharedSchemes =
                new EnumMap<>(SharedSchemeType.class);
        private long issuesActive;
        private long issuesArchived;
        private Instant lastViewedAt;
        private Instant lastUpdatedAt;

        private ScannedProject(Project project) {
            this.project = project;
        }

        String key() {
            return project.getKey();
        }

        /** The ids of the other projects this one has linked issues to. */
        Set<Long> linkedProjectIds() {
            // Returns a live view of the map's keys, not a copy.
            return issueLinks.keySet();
        }

        double issueLinkStrength(long targetProjectId) {
            // With 3 links to the target out of a total of 12, the strength is 0.25. Callers pass
            // only keys present in issueLinks, so the count exists and the total is at least 1.
            return (double) issueLinks.get(targetProjectId) / issueLinksTotal;
        }

        void assignCluster(String clusterKey) {
            this.dependencyCluster = clusterKey;
        }
    }
}
