package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

/**
 * An event that is broadcasted when the report generation is canceled before completion.
 *
 * @param durationMs   the number of ms that a report generation took before being canceled
 * @param projectCount the number of projects to be included in the report
 * @param issueCount   the number of issues to be included in the report
 */
@EventName("dependencyInsights.jira.reportGenerationCancelled")
public record ReportGenerationCancelledEvent(long durationMs, long projectCount, long issueCount) {}
