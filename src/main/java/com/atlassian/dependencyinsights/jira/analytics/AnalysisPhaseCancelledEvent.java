/*
 * Analytics event published when an analysis phase closes below 100% after cancellation.
 */
package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

@EventName("dependencyInsights.jira.analysisPhaseCancelled")
public record AnalysisPhaseCancelledEvent(String phase, long durationMs) {}
