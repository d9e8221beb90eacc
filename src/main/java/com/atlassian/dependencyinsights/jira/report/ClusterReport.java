package com.atlassian.dependencyinsights.jira.report;

import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.util.Comparator;
import java.util.List;

/**
 * A dependency cluster: its key, the {@link #thresholds() dependency thresholds} it was built under,
 * and its member {@link #projects() projects}, sorted by project key.
 */
public record ClusterReport(String clusterKey, DependencyThresholds thresholds, List<ProjectRef> projects) {

    /** A cluster built under the {@linkplain DependencyThresholds#DEFAULTS default thresholds}. */
    public ClusterReport(final String clusterKey, final List<ProjectRef> projects) {
        this(clusterKey, DependencyThresholds.DEFAULTS, projects);
    }

    /**
     * Sorting here means every cluster, however it was built, lists its members by project key;
     * toList() gives an unmodifiable list, and a null projects list throws.
     */
    public ClusterReport {
        projects = projects.stream()
            .sorted(Comparator.comparing(ProjectRef::projectKey))
            .toList();
    }
}
