package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.InstanceOverview;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.UserRef;
import com.atlassian.dependencyinsights.jira.settings.AnalysisSettingsStore;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Collects JIRA project data for dependency analysis.
 * <p>
 * {@link #collect} keeps its working data in a local {@link JiraDependencyAnalysisState}, runs the
 * scanners over it and turns it into project and cluster reports.
 */
@Component
public class DependencyInsightsCollector {

    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final SharedProjectResourceScanner sharedProjectResourceScanner;
    private final IssueScanner issueScanner;
    private final IssueLinkScanner issueLinkScanner;
    private final UserHistoryItemScanner userHistoryItemScanner;
    private final InstanceOverviewScanner instanceOverviewScanner;
    private final ProjectDependencyClusterer projectDependencyClusterer;
    private final BoardScanner boardScanner;
    private final AnalysisSettingsStore settings;

    /**
     * @param projectManager the project manager reads all projects from JIRA
     * @param userManager the user manager provides user details from JIRA
     * @param sharedProjectResourceScanner scanner for shared schemes
     * @param issueScanner scanner for issue counts
     * @param issueLinkScanner scanner reading issue links
     * @param userHistoryItemScanner scanner for the user history
     * @param instanceOverviewScanner scanner for the instance overview counts
     * @param projectDependencyClusterer clusters the projects by their dependencies
     * @param boardScanner scanner mapping boards to projects
     * @param settings the settings store providing the dependency thresholds
     */
    @Inject
    public DependencyInsightsCollector(
            final ProjectManager projectManager,
            final UserManager userManager,
            final SharedProjectResourceScanner sharedProjectResourceScanner,
            final IssueScanner issueScanner,
            final IssueLinkScanner issueLinkScanner,
            final UserHistoryItemScanner userHistoryItemScanner,
            final InstanceOverviewScanner instanceOverviewScanner,
            final ProjectDependencyClusterer projectDependencyClusterer,
            final BoardScanner boardScanner,
            final AnalysisSettingsStore settings
    ) {
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.sharedProjectResourceScanner = sharedProjectResourceScanner;
        this.issueScanner = issueScanner;
        this.issueLinkScanner = issueLinkScanner;
        this.userHistoryItemScanner = userHistoryItemScanner;
        this.instanceOverviewScanner = instanceOverviewScanner;
        this.projectDependencyClusterer = projectDependencyClusterer;
        this.boardScanner = boardScanner;
        this.settings = settings;
    }

    /**
     * Collect the dependency state for all projects.
     * @param progress progress sink each phase reports to
     *                 ({@link AnalysisProgress#close} is the caller's responsibility).
     * @param triggeringUser user that initiated the analysis.
     * @return the collection result
     * @throws InterruptedException if this collector has been cancelled.
     */
    public CollectionResult collect(final AnalysisProgress progress, final ApplicationUser triggeringUser) throws InterruptedException {
        // Read the thresholds once so the whole analysis uses the same values.
        final DependencyThresholds thresholds = settings.thresholds();

        // State is created per call, so separate collect calls never share working data.
        final var state = new JiraDependencyAnalysisState(progress, this::resolveUser);
        // Must run first. BoardScanner keeps only projects found in state.scannedProjects().
        listProjects(state);

        boardScanner.scan(state, triggeringUser);

        sharedProjectResourceScanner.scan(state);
        issueScanner.scan(state);
        issueLinkScanner.scan(state);
        userHistoryItemScanner.scan(state);

        // Reads the state's active and archived issue totals, so it stays after the issue scanner
        // that fills the issue counts.
        final InstanceOverview overview = buildOverview(state, progress, triggeringUser);

        // Clustering must finish before the reports are built. Clusters and reports use the same
        // thresholds read at the start.
        projectDependencyClusterer.cluster(state, thresholds);

        final List<ProjectReport> reports = state.toProjectReports();
        final List<ClusterReport> clusters = state.toClusterReports(thresholds);
        // The result carries the thresholds actually used, so callers can show them next to the
        // reports.
        return new CollectionResult(reports, clusters, overview, thresholds);
    }

    /** Assembles the instance-wide overview from the counts scanned with {@code triggeringUser}'s permissions. */
    private InstanceOverview buildOverview(
            final JiraDependencyAnalysisState state,
            final AnalysisProgress progress,
            final ApplicationUser triggeringUser
    ) {
        // The overview phase is a sub-range of the caller's progress. Closing it stops the phase
        // ticker, not the caller's progress.
        try (var scanningOverview = progress.subRange(AnalysisPhase.SCANNING_INSTANCE_OVERVIEW)) {
            scanningOverview.update(0, "Gathering instance overview");
            final InstanceOverviewScanner.InstanceCounts counts = instanceOverviewScanner.scan(triggeringUser);
            scanningOverview.update(100, "Gathered instance overview");
            return new InstanceOverview(
                    counts.activeProjects(),
                    counts.archivedProjects(),
                    counts.boards(),
                    counts.automationRules(),
                    counts.customFields(),
                    counts.activeUsers(),
                    state.totalActiveIssues(),
                    state.totalArchivedIssues(),
                    counts.comments(),
                    counts.filters()
            );
        }
    }

    private void listProjects(final JiraDependencyAnalysisState state) {
        try (var listingProjects = state.progressOf(AnalysisPhase.LISTING_PROJECTS)) {
            listingProjects.update(0, "Listing projects");
            // Every project the manager returns is added. Later phases only see projects added
            // here.
            for (Project project : projectManager.getProjects()) {
                state.addProject(project);
            }
            listingProjects.update(100, "Listed projects");
        }
    }

    /**
     * Resolve a user key to a display-ready {@link UserRef} via JIRA's user manager.
     * Returns an unresolved reference for an unknown key.
     */
    private UserRef resolveUser(final String userKey) {
        // An unknown key yields UserRef.unresolved instead of failing, so a deleted user never
        // aborts the analysis.
        final ApplicationUser user = userManager.getUserByKey(userKey);
        return user == null
                ? UserRef.unresolved(userKey)
                : new UserRef(userKey, user.getUsername(), user.getDisplayName(), user.isActive());
    }
}
