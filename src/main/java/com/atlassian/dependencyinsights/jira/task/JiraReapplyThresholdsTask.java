/*
 * Runs as a monitored background task of kind REAPPLY_THRESHOLDS, passing its thresholds and the
 * caller's progress to the settings store, with Jira's thread-local setup wrapped around that
 * call.
 */
package com.atlassian.dependencyinsights.jira.task;

import com.atlassian.dependencyinsights.jira.settings.AnalysisSettingsStore;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.atlassian.dependencyinsights.task.MonitoredTask;
import com.atlassian.dependencyinsights.task.TaskKind;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task that writes the given {@link DependencyThresholds} to the settings store through
 * {@link AnalysisSettingsStore#setThresholds}.
 */
public final class JiraReapplyThresholdsTask implements MonitoredTask {
    /**
     * Handed to postCall, which logs through it.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JiraReapplyThresholdsTask.class);

    private final AnalysisSettingsStore settings;
    /**
     * Fixed at construction, so every call to run writes these same thresholds.
     */
    private final DependencyThresholds thresholds;
    private final JiraThreadLocalUtil threadLocalUtil;

    public JiraReapplyThresholdsTask(
            AnalysisSettingsStore settings,
            DependencyThresholds thresholds,
            JiraThreadLocalUtil threadLocalUtil) {
        this.settings = settings;
        this.thresholds = thresholds;
        this.threadLocalUtil = threadLocalUtil;
    }

    @Override
    public TaskKind kind() {
        return TaskKind.REAPPLY_THRESHOLDS;
    }

    @Override
    public void run(final Progress progress) throws Exception {
        // preCall and postCall are paired here, and the finally block runs postCall even when
        // setThresholds throws, so cleanup happens before the exception leaves run.
        threadLocalUtil.preCall();
        try {
            settings.setThresholds(thresholds, progress);
        } finally {
            threadLocalUtil.postCall(LOG);
        }
    }
}
