/*
 * Immutable analytics event recording which of the three dependency threshold kinds (issue links,
 * shared schemes, shared boards) changed when thresholds were applied.
 */
package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.analytics.api.annotations.EventName;

@EventName("dependencyInsights.jira.dependencyThresholds.applied")
public final class DependencyThresholdsAppliedEvent {

    private final boolean issueLinksChanged;
    private final boolean sharedSchemesChanged;
    private final boolean sharedBoardsChanged;

    /**
     * Flags are stored as given with no validation, so any combination, including all false, is
     * accepted.
     */
    public DependencyThresholdsAppliedEvent(
            boolean issueLinksChanged, boolean sharedSchemesChanged, boolean sharedBoardsChanged) {
        this.issueLinksChanged = issueLinksChanged;
        this.sharedSchemesChanged = sharedSchemesChanged;
        this.sharedBoardsChanged = sharedBoardsChanged;
    }

    public boolean isIssueLinksChanged() {
        return issueLinksChanged;
    }

    public boolean isSharedSchemesChanged() {
        return sharedSchemesChanged;
    }

    public boolean isSharedBoardsChanged() {
        return sharedBoardsChanged;
    }
}
