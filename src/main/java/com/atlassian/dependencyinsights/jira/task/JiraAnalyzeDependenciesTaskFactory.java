/*
 * Builds a fresh JiraAnalyzeDependenciesTask on each create() call. It passes along the
 * collaborators injected here, which every task shares, together with the user logged in at that
 * moment. Each task therefore has its own triggering user, while the collector, store,
 * thread-local helper and event publisher are shared.
 */
package com.atlassian.dependencyinsights.jira.task;

import com.atlassian.dependencyinsights.jira.scan.DependencyInsightsCollector;
import com.atlassian.dependencyinsights.jira.store.DependencyInsightsReportStore;
import com.atlassian.dependencyinsights.task.AnalyzeDependencyTaskFactory;
import com.atlassian.dependencyinsights.task.MonitoredTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Creates {@link JiraAnalyzeDependenciesTask} instances, injecting the collaborators and capturing
 * the logged-in user at creation time.
 */
@Component
public final class JiraAnalyzeDependenciesTaskFactory implements AnalyzeDependencyTaskFactory {
    private final DependencyInsightsCollector collector;
    private final DependencyInsightsReportStore store;
    private final JiraAuthenticationContext authenticationContext;
    private final JiraThreadLocalUtil jiraThreadLocalUtil;
    private final EventPublisher eventPublisher;

    @Inject
    public JiraAnalyzeDependenciesTaskFactory(
            DependencyInsightsCollector collector,
            DependencyInsightsReportStore store,
            JiraAuthenticationContext authenticationContext,
            JiraThreadLocalUtil jiraThreadLocalUtil,
            EventPublisher eventPublisher) {
        this.collector = collector;
        this.store = store;
        this.authenticationContext = authenticationContext;
        this.jiraThreadLocalUtil = jiraThreadLocalUtil;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public MonitoredTask create() {
        // The user is read from the authentication context now, on the thread that calls create(),
        // not when the task later runs. The task keeps that user as its triggering user and never
        // looks it up again.
        return new JiraAnalyzeDependenciesTask(
                collector, store, authenticationContext.getLoggedInUser(), jiraThreadLocalUtil, eventPublisher);
    }
}
