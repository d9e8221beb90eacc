package com.atlassian.dependencyinsights.jira.report;

import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The summarized collection of projects and their relations.
 *
 * <p>This is a compact representation of the report and must be kept small.
 *
 * @param schemaVersion The version of the report schema.
 * @param generatedAt The date the report was generated
 * @param projects The collection of projects in the report
 * @param overview This instance overview
 * @param thresholds Dependency thresholds used to generate the report
 */
public record ReportSummary(
        int schemaVersion,
        Instant generatedAt,
        List<ProjectSummary> projects,
        InstanceOverview overview,
        DependencyThresholds thresholds) {

    /**
     * Raise this when the serialised summary shape changes, so stored reports with another version
     * can be told apart.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public ReportSummary {
        projects = (projects == null) ? Collections.emptyList() : List.copyOf(projects);
        // Thresholds are mandatory; callers without them must use a constructor that supplies the
        // defaults.
        Objects.requireNonNull(thresholds, "Report thresholds are required");
    }

    public ReportSummary(
            int schemaVersion,
            Instant generatedAt,
            List<ProjectSummary> projects,
            InstanceOverview overview) {
        this(schemaVersion, generatedAt, projects, overview, DependencyThresholds.DEFAULTS);
    }

    public ReportSummary(Instant generatedAt, List<ProjectSummary> projects, InstanceOverview overview) {
        this(CURRENT_SCHEMA_VERSION, generatedAt, projects, overview, DependencyThresholds.DEFAULTS);
    }

    public ReportSummary(Instant generatedAt, List<ProjectSummary> projects) {
        // The overview is left null in this form, so readers must allow a summary without instance
        // counts.
        this(CURRENT_SCHEMA_VERSION, generatedAt, projects, null, DependencyThresholds.DEFAULTS);
    }
}
