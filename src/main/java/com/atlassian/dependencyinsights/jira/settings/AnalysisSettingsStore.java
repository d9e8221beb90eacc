/*
 * Declares reading the current dependency thresholds and replacing them while reporting progress;
 * replacement may fail with an I/O error or interruption.
 */
package com.atlassian.dependencyinsights.jira.settings;

import com.atlassian.dependencyinsights.task.MonitoredTask;

import java.io.IOException;

public interface AnalysisSettingsStore {
    DependencyThresholds thresholds();

    void setThresholds(DependencyThresholds thresholds, MonitoredTask.Progress progress)
            throws IOException, InterruptedException;
}
