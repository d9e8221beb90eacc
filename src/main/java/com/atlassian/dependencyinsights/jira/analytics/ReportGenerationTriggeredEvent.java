package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

/**
 * An event that is broadcasted when the report generation is triggered.
 */
@EventName("dependencyInsights.jira.reportGenerationTriggered")
public record ReportGenerationTriggeredEvent() {}
