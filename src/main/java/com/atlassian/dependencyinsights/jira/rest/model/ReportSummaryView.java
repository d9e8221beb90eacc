/*
 * Combines the report time, instance overview and project page; Jackson writes generatedAt as a
 * string rather than a number.
 */
package com.atlassian.dependencyinsights.jira.rest.model;

import com.atlassian.dependencyinsights.jira.report.InstanceOverview;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.Instant;

public record ReportSummaryView(
    @JsonFormat(shape = JsonFormat.Shape.STRING) Instant generatedAt,
    InstanceOverview overview,
    PagedProjectSummaries projects) {}
