/*
 * Exposes the dependency thresholds over REST to system administrators and maps each outcome to
 * its own HTTP status. A read goes straight to the settings store; any runtime failure there is
 * logged and answered as 500. A write is checked and turned into a DependencyThresholds value,
 * then given to the monitored task executor as a reapply task instead of being saved in the
 * request. An invalid body gives 400, an accepted task gives 202 and a refused start gives 409,
 * each error carrying a JSON ErrorResponse code.
 */
package com.atlassian.dependencyinsights.jira.rest;

import com.atlassian.dependencyinsights.jira.settings.AnalysisSettingsStore;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.atlassian.dependencyinsights.jira.task.JiraReapplyThresholdsTask;
import com.atlassian.dependencyinsights.rest.ErrorResponse;
import com.atlassian.dependencyinsights.task.MonitoredTaskExecutor;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint for the dependency thresholds (see {@link AnalysisSettingsStore} and
 * {@link DependencyThresholds}).
 * <p>
 * {@code GET} returns the current thresholds. {@code PUT} validates the new thresholds and starts a
 * task on the shared task executor that reapplies them; it answers with the started task, or with a
 * conflict when a task is already running.
 */
@Path("analysis/settings")
@Produces("application/json")
@Consumes("application/json")
@SystemAdminOnly
public final class AnalysisSettingsResource {

    private static final Logger LOG = LoggerFactory.getLogger(AnalysisSettingsResource.class);

    private final AnalysisSettingsStore settings;
    /**
     * Executor shared with other tasks; its start call decides whether the reapply task may run
     * now.
     */
    private final MonitoredTaskExecutor tasks;
    /**
     * Not used by this resource itself; it is passed into each reapply task it starts.
     */
    private final JiraThreadLocalUtil threadLocalUtil;

    @Inject
    public AnalysisSettingsResource(
        final AnalysisSettingsStore settings,
        final MonitoredTaskExecutor tasks,
        final JiraThreadLocalUtil threadLocalUtil) {
        this.settings = settings;
        this.tasks = tasks;
        this.threadLocalUtil = threadLocalUtil;
    }

    /** The three dependency thresholds; on PUT they are all required. */
    public record Settings(Double issueLinks, Double schemes, Double boards) {
    }

    /**
     * Any RuntimeException from the store is logged with its cause, but the 500 body carries only
     * a fixed message.
     */
    @GET
    public Response get() {
        try {
            final var values = settings.thresholds();
            return Response.ok(new Settings(values.issueLinks(), values.schemes(), values.boards())).build();
        } catch (final RuntimeException e) {
            LOG.warn("Failed to read dependency threshold settings", e);
            return Response.serverError()
                .entity(new ErrorResponse("SETTINGS_READ_FAILED", "Failed to read dependency threshold settings"))
                .build();
        }
    }

    @PUT
    public Response update(final Settings request) {
        // Declared outside the try so it can be assigned inside it and used by the second try.
        final DependencyThresholds values;
        try {
            // Missing fields are raised as IllegalArgumentException so they share the 400 path
            // with any IllegalArgumentException from the DependencyThresholds constructor.
            if (request == null || request.issueLinks() == null || request.schemes() == null || request.boards() == null) {
                throw new IllegalArgumentException("All three dependency thresholds are required");
            }
            values = new DependencyThresholds(request.issueLinks(), request.schemes(), request.boards());
        } catch (final IllegalArgumentException e) {
            // The exception message is returned as-is as the error text.
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorResponse("INVALID_DEPENDENCY_THRESHOLDS", e.getMessage()))
                .build();
        }

        try {
            // Whatever start returns becomes the 202 body; an IllegalStateException from start is
            // answered as 409 with its message.
            return Response.accepted(tasks.start(new JiraReapplyThresholdsTask(settings, values, threadLocalUtil))).build();
        } catch (final IllegalStateException e) {
            return Response.status(Response.Status.CONFLICT)
                .entity(new ErrorResponse("TASK_ALREADY_RUNNING", e.getMessage()))
                .build();
        }
    }
}
