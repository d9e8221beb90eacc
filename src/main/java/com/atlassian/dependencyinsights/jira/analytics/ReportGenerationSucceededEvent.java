package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

/**
 * An event that is broadcasted when an async report generation finishes successfully.
 *
 * @param durationMs   the number of ms that a report generation took to complete
 * @param projectCount the number of projects to be included in the report
 * @param issueCount   the number of issues to be included in the report
 */
@EventName("dependencyInsights.jira.reportGenerationSucceeded")
public record ReportGenerationSucceededEvent(long durationMs, long projectCount, long issueCount) {}
