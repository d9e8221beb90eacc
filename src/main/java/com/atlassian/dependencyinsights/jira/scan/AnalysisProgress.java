package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.task.MonitoredTask;
import com.atlassian.util.profiling.Ticker;
import com.atlassian.util.profiling.Timers;

/**
 * Reports the progress of the analysis phases.
 *
 * A callback the collector threads through the pipeline to report percentages and
 * human-readable progress messages. It can wrap a
 * {@link com.atlassian.dependencyinsights.task.MonitoredTask.Progress}. A slow phase can
 * also cooperatively stop by reading {@link #isCanceled}.
 */
@FunctionalInterface
public interface AnalysisProgress extends AutoCloseable {
    /**
     * Bounds for every percentage passed on. subRange clamps to them, and update(done, total) caps
     * at the maximum.
     */
    int MIN_PERCENTAGE = 0;
    int MAX_PERCENTAGE = 100;

    /** Wraps a task {@link MonitoredTask.Progress} — reporting each update and honouring its cancel signal. */
    static AnalysisProgress of(final MonitoredTask.Progress progress) {
        // An anonymous class rather than a lambda, because isCanceled must also forward to the
        // task.
        return new AnalysisProgress() {
            @Override
            public void update(final int percentage, final String message) {
                progress.update(percentage, message);
            }

            @Override
            public boolean isCanceled() {
                return progress.isCanceled();
            }
        };
    }

    /**
     * Whether the underlying task has been cancelled. A {@link #subRange sub-range} forwards its parent's
     * signal. Checking it is how a phase aborts promptly with an {@link InterruptedException}.
     */
    default boolean isCanceled() {
        return false;
    }

    /** Releases any resources (e.g. a {@link Timers timer}) owned by this sink. A no-op by default. */
    @Override
    default void close() {
        // nothing to release by default
    }

    /**
     * Report numeric progress: percentage is calculated from done/total
     * @param done the progress done so far
     * @param total the total progress that is to be done
     * @param message the progress message
     */
    default void update(final long done, final long total, final String message) {
        // A total of zero or less reports 0 rather than dividing by zero. Example: done 3 of total
        // 8 gives 300 / 8 = 37. Done beyond total is capped at 100.
        final int percentage = total <= 0
                ? MIN_PERCENTAGE
                : (int) Math.min(MAX_PERCENTAGE, (done * MAX_PERCENTAGE) / total);

        update(percentage, message);
    }

    /** Emit a progress update for the specified percentage and message.
     * @param percentage value between {@link AnalysisProgress#MIN_PERCENTAGE} and {@link AnalysisProgress#MAX_PERCENTAGE}.
     * @param message the message to show
     */
    void update(int percentage, String message);

    /**
     * Start a sub-range that maps 0-100 onto the phase's percentage range. Closing it closes the phase's ticker.
     * @param phase the analysis phase to sub-range.
     * @return new sub-phase progress representation.
     */
    default AnalysisProgress subRange(final AnalysisPhase phase) {
        final int start = phase.startPercentage();
        final int end = phase.endPercentage();
        final AnalysisProgress overall = this;
        // The ticker starts when the sub-range is created and runs until close().
        final Ticker ticker = Timers.start("DependencyInsights.analysis.phase." + phase.name());

        return new AnalysisProgress() {
            @Override
            public void update(final int percentage, final String message) {
                // clamp to avoid breaking to the progress meter
                final int clamped = Math.max(MIN_PERCENTAGE, Math.min(MAX_PERCENTAGE, percentage));
                // Example: a phase spanning 20–60 with 50% gives 20 + (40 * 50) / 100 = 40.
                final int mapped = start + (end - start) * clamped / MAX_PERCENTAGE;
                overall.update(mapped, message);
            }

            @Override
            public boolean isCanceled() {
                return overall.isCanceled();
            }

            @Override
            public void close() {
                // Closes only this phase's ticker, never the parent progress.
                ticker.close();
            }
        };
    }
}
