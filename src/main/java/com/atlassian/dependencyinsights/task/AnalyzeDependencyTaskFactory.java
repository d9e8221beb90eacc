/*
 * Supplies a MonitoredTask on demand through one no-argument method, so a lambda can implement it.
 */
package com.atlassian.dependencyinsights.task;

@FunctionalInterface
public interface AnalyzeDependencyTaskFactory {
    MonitoredTask create();
}
