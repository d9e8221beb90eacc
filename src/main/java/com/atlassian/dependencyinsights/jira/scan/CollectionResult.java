package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.InstanceOverview;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.util.List;

/**
 * Everything one analysis produces.
 *
 * @param projects per-project reports
 * @param clusters the clusters computed by the analysis
 * @param overview instance-wide facts with no single project pair
 * @param thresholds the strength bands this result was built with
 */
public record CollectionResult(List<ProjectReport> projects, List<ClusterReport> clusters,
            InstanceOverview overview, DependencyThresholds thresholds)
{

    /** Convenience form for callers that have no bands to vouch for: defaults them. */
    public CollectionResult(List<ProjectReport> projects, List<ClusterReport> clusters,
            InstanceOverview overview)
    {
        // Fills in DependencyThresholds.DEFAULTS, so a result built this way claims the default
        // bands even if other bands were used upstream.
        this(projects, clusters, overview, DependencyThresholds.DEFAULTS);
    }
}
