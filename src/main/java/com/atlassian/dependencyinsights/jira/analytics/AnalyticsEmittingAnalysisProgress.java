package com.atlassian.dependencyinsights.jira.analytics;

import com.atlassian.dependencyinsights.jira.scan.AnalysisPhase;
import com.atlassian.dependencyinsights.jira.scan.AnalysisProgress;
import com.atlassian.event.api.EventPublisher;

import java.util.concurrent.TimeUnit;

/**
 * Decorator for AnalysisProgress that emits per-phase analytics outcomes.
 */
public final class AnalyticsEmittingAnalysisProgress implements AnalysisProgress {

    private final AnalysisProgress delegate;
    private final EventPublisher eventPublisher;

    public AnalyticsEmittingAnalysisProgress(final AnalysisProgress delegate, final EventPublisher eventPublisher) {
        this.delegate = delegate;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void update(final int percentage, final String message) {
        delegate.update(percentage, message);
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public AnalysisProgress subRange(final AnalysisPhase phase) {
        final AnalysisProgress progress = delegate.subRange(phase);
        // Captured before the wrapper is returned, so the duration covers everything from handing
        // out the sub-range until it is closed.
        final long started = System.nanoTime();
        // The wrapper remembers the last reported percentage so close can classify the outcome; it
        // is per phase, so every subRange call gets its own counter.
        return new AnalysisProgress() {
            // We track the latest progress percentage value that was notified. The goal is to separate successful
            // phase events from cancel and failure events. Here we assume that sub-processes start at 0% and finish
            // at 100% when nothing goes wrong, or are stopped earlier due to any failure or cancel event.
            private int percentage;

            @Override
            public void update(final int percentage, final String message) {
                this.percentage = percentage;
                progress.update(percentage, message);
            }

            @Override
            public boolean isCanceled() {
                return progress.isCanceled();
            }

            @Override
            public void close() {
                progress.close();
                // The delegate is closed first, so the delegate's close runs even if publishing
                // throws; the cancel state is read after that close.
                publishPhaseOutcome(phase, percentage, isCanceled(), started);
            }
        };
    }

    /**
     * Success is decided only by the last reported percentage; a phase that never called update
     * stays at 0 and is reported as cancelled or failed.
     */
    private void publishPhaseOutcome(
            final AnalysisPhase phase, final int percentage, final boolean canceled, final long started) {
        // System.nanoTime is used because it is monotonic; for example 2_500_000_000 ns truncates
        // to 2500 ms.
        final long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        eventPublisher.publish(
                percentage >= 100
                        ? new AnalysisPhaseSucceededEvent(phase.name(), durationMs)
                        : canceled
                                ? new AnalysisPhaseCancelledEvent(phase.name(), durationMs)
                                : new AnalysisPhaseFailedEvent(phase.name(), durationMs));
    }
}
