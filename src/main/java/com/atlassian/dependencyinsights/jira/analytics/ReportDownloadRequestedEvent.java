package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

/**
 * An event that is broadcasted when a download request to an already generated report is received.
 *
 * @param projectCount the number of projects included in the report
 * @param byteSize the byte size of the generated report
 */
@EventName("dependencyInsights.jira.reportDownloadRequested")
public record ReportDownloadRequestedEvent(Long projectCount, Long byteSize) {}
