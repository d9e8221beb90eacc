/*
 * Serves the latest saved report from the report store to system administrators. latestReport
 * reads the summary and applies filter, sort and paging in memory. latestProject reads one project
 * entry and its cluster to build a detailed view. A filter parse error gives 400, an absent
 * summary 204, an absent project 404, and any IOException or RuntimeException while reading 500,
 * each with a JSON ErrorResponse. The private helpers wrap checked IOExceptions in
 * RuntimeIOException so they can be thrown from lambdas in Optional.map and still reach the
 * endpoint's catch.
 */
package com.atlassian.dependencyinsights.jira.rest;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.ProjectSummary;
import com.atlassian.dependencyinsights.jira.report.ReportSummary;
import com.atlassian.dependencyinsights.jira.rest.model.PagedProjectSummaries;
import com.atlassian.dependencyinsights.jira.rest.model.ProjectReportView;
import com.atlassian.dependencyinsights.jira.rest.model.ReportSummaryView;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.atlassian.dependencyinsights.jira.store.DependencyInsightsReportStore;
import com.atlassian.dependencyinsights.rest.ErrorResponse;
import com.atlassian.jira.util.RuntimeIOException;
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly;

import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoints for the latest saved dependency insights report, served only to system
 * administrators.
 */
@Path("report")
@Produces("application/json")
@SystemAdminOnly
public final class DependencyInsightsReportResource {

    private static final Logger LOG = LoggerFactory.getLogger(DependencyInsightsReportResource.class);

    /**
     * Page size used when maxResults is absent; the same constant also builds the string in the
     * annotation default.
     */
    static final int DEFAULT_MAX_RESULTS = 50;
    /**
     * Upper bound on the page size; larger requests are reduced to it.
     */
    static final int MAX_MAX_RESULTS = 1000;

    private final DependencyInsightsReportStore store;

    @Inject
    public DependencyInsightsReportResource(final DependencyInsightsReportStore store) {
        this.store = store;
    }

    /**
     * Without a sort parameter, sort is null and the stored project order is kept.
     */
    @GET
    @Path("latest")
    public Response latestReport(
        @QueryParam("startAt") @DefaultValue("0") final int startAt,
        @QueryParam("maxResults") @DefaultValue(DEFAULT_MAX_RESULTS + "") final int maxResults,
        @QueryParam("sort") final SortKey sort,
        @QueryParam("order") @DefaultValue("asc") final SortDirection order,
        @QueryParam("project") final String project,
        @QueryParam("lastAccessedFrom") final String lastAccessedFrom,
        @QueryParam("lastAccessedTo") final String lastAccessedTo) {
        final ProjectFilter filter;
        try {
            // The filter is parsed before the store is read, so a malformed filter gets 400
            // without touching storage.
            filter = ProjectFilter.fromRaw(project, lastAccessedFrom, lastAccessedTo);
        } catch (final IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                .type("application/json")
                .entity(new ErrorResponse("INVALID_REPORT_FILTER", e.getMessage()))
                .build();
        }
        try {
            // An empty Optional means no report has been saved yet, answered as 204 with no body;
            // report runs inside this try, so its runtime failures also become 500.
            return store.readSummary()
                .map(summary -> Response.ok(report(summary, startAt, maxResults, sort, order, filter)).build())
                .orElseGet(() -> Response.noContent().build());
        } catch (final IOException | RuntimeException e) {
            LOG.warn("Failed to read the latest dependency insights report", e);
            return Response.serverError()
                .type("application/json")
                .entity(new ErrorResponse("REPORT_READ_FAILED", "Failed to read the latest report"))
                .build();
        }
    }

    @GET
    @Path("latest/projects/{projectKey}")
    public Response latestProject(@PathParam("projectKey") final String projectKey) {
        try {
            // A key missing from the latest report gives 404; a RuntimeIOException from
            // projectView is caught below as a RuntimeException and gives 500.
            return store.readProject(projectKey)
                .map(this::projectView)
                .map(entity -> Response.ok(entity).build())
                .orElseGet(() -> Response.status(Response.Status.NOT_FOUND)
                    .type("application/json")
                    .entity(new ErrorResponse("PROJECT_NOT_FOUND", "Project not found in the latest report"))
                    .build());
        } catch (final IOException | RuntimeException e) {
            LOG.warn("Failed to read the dependency insights report of project {}", projectKey, e);
            return Response.serverError()
                .type("application/json")
                .entity(new ErrorResponse("REPORT_READ_FAILED", "Failed to read the latest report"))
                .build();
        }
    }

    /** Assembles the project view: the entry together with its cluster, if any. The dependency
     * thresholds are the ones the cluster was built under; without a cluster, the stored thresholds,
     * or the defaults when none are stored. */
    private ProjectReportView projectView(final ProjectReport project) {
        try {
            final var cluster = readClusterOf(project);
            // The cluster's own thresholds win, so the view shows the values the cluster was built
            // under even if the stored settings changed later.
            final DependencyThresholds thresholds = cluster.isPresent()
                ? cluster.get().thresholds()
                : store.readThresholds().orElse(DependencyThresholds.DEFAULTS);
            return ProjectReportView.of(project, cluster, thresholds);
        } catch (final IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    private Optional<ClusterReport> readClusterOf(final ProjectReport project) {
        final var clusterKey = project.dependencyCluster();
        try {
            // A project without a cluster key yields empty without calling the store.
            return clusterKey == null ? Optional.empty() : store.readCluster(clusterKey);
        } catch (final IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /** Applies the requested filter, sort and pagination to a copy of the stored list and builds the response. */
    private static ReportSummaryView report(
        final ReportSummary summary,
        final int requestedStartAt,
        final int requestedMaxResults,
        final SortKey sort,
        final SortDirection order,
        final ProjectFilter filter) {
        // Filtering happens before sorting and paging, so total counts only the matching projects;
        // Stream.toList builds new lists and leaves the stored one unchanged.
        final var projects = sort(
            summary.projects().stream().filter(filter::matches).toList(),
            sort,
            order);
        final var total = projects.size();
        // Clamps the page size to 1..1000: 0 becomes 1 and 5000 becomes 1000.
        final var maxResults = Math.min(Math.max(requestedMaxResults, 1), MAX_MAX_RESULTS);
        // startAt is clamped to 0..total so subList cannot throw: with 120 matches, startAt 200
        // becomes 120 and gives an empty page.
        final var startAt = Math.min(Math.max(requestedStartAt, 0), total);
        // Example: total 120, startAt 100 and maxResults 50 give endAt 120, a page of 20 projects.
        final var endAt = Math.min(startAt + maxResults, total);
        return new ReportSummaryView(
            summary.generatedAt(),
            summary.overview(),
            new PagedProjectSummaries(startAt, maxResults, total, projects.subList(startAt, endAt)));
    }

    /** A null sort key keeps the stored order. */
    private static List<ProjectSummary> sort(
        final List<ProjectSummary> projects,
        final SortKey sort,
        final SortDirection order) {
        if (sort == null) {
            return projects;
        }
        // The sort key supplies the comparator for the requested direction; the sort is stable, so
        // equal entries keep their filtered order.
        return projects.stream().sorted(sort.getComparator(order)).toList();
    }
}
