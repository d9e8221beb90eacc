/*
 * Analytics event published when an analysis phase has reached 100% by the time it closes.
 */
package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

@EventName("dependencyInsights.jira.analysisPhaseSucceeded")
public record AnalysisPhaseSucceededEvent(String phase, long durationMs) {}
