/*
 * Analytics event published when an analysis phase closes below 100% without cancellation.
 */
package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

@EventName("dependencyInsights.jira.analysisPhaseFailed")
public record AnalysisPhaseFailedEvent(String phase, long durationMs) {}
