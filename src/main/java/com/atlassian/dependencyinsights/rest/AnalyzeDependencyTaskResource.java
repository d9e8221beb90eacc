/*
 * Exposes system-admin-only REST endpoints that start an analysis task, report the most recent
 * task's status and cancel a task by id, all through MonitoredTaskExecutor. Starting builds a new
 * task through the factory, so the user of the POST request becomes that task's triggering user.
 * Executor results map to HTTP: a null status becomes 204 or 404, and an IllegalStateException
 * while starting becomes 409.
 */
package com.atlassian.dependencyinsights.rest;

import com.atlassian.dependencyinsights.task.AnalyzeDependencyTaskFactory;
import com.atlassian.dependencyinsights.task.MonitoredTaskExecutor;
import com.atlassian.dependencyinsights.task.TaskStatus;
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("analysis/tasks")
@Produces(MediaType.APPLICATION_JSON)
@SystemAdminOnly
public final class AnalyzeDependencyTaskResource {
    private final MonitoredTaskExecutor tasks;
    private final AnalyzeDependencyTaskFactory taskFactory;

    @Inject
    public AnalyzeDependencyTaskResource(
            MonitoredTaskExecutor tasks, AnalyzeDependencyTaskFactory taskFactory) {
        this.tasks = tasks;
        this.taskFactory = taskFactory;
    }

    @GET
    @Path("last")
    public Response last() {
        // A null from last() means there is no task to report, answered with 204 and no body
        // instead of an empty JSON entity.
        final TaskStatus task = tasks.last();
        return task == null ? Response.noContent().build() : Response.ok(task).build();
    }

    @POST
    public Response start() {
        try {
            // create() runs before start(), so a task object is built and captures the caller even
            // when the executor then refuses it.
            return Response.ok(tasks.start(taskFactory.create())).build();
        } catch (IllegalStateException e) {
            return Response.status(Response.Status.CONFLICT)
                    .type(MediaType.APPLICATION_JSON)
                    .entity(new ErrorResponse("TASK_ALREADY_RUNNING", e.getMessage()))
                    .build();
        }
    }

    @DELETE
    @Path("{id}")
    public Response cancel(@PathParam("id") String id) {
        // A null status from cancel is treated as an unknown id and answered with 404
        // TASK_NOT_FOUND; otherwise the returned status is sent.
        final TaskStatus task = tasks.cancel(id);
        return task == null
                ? Response.status(Response.Status.NOT_FOUND)
                        .type(MediaType.APPLICATION_JSON)
                        .entity(new ErrorResponse("TASK_NOT_FOUND", "Task not found"))
                        .build()
                : Response.ok(task).build();
    }
}
