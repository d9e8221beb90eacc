/*
 * Immutable record of three fractional thresholds; its compact constructor rejects NaN, infinite
 * or out-of-range values, so every instance holds numbers from 0 to 1 inclusive.
 */
package com.atlassian.dependencyinsights.jira.settings;

public record DependencyThresholds(double issueLinks, double schemes, double boards) {
    public static final DependencyThresholds DEFAULTS = new DependencyThresholds(0.001d, 0.01d, 0.01d);

    public DependencyThresholds {
        requireValid(issueLinks);
        requireValid(schemes);
        requireValid(boards);
    }

    private static void requireValid(final double value) {
        // NaN compares false against both bounds, so only the isFinite check rejects it.
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Thresholds must be finite numbers between 0 and 1");
        }
    }
}
