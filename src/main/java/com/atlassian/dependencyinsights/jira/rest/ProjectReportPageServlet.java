package com.atlassian.dependencyinsights.jira.rest;

import com.atlassian.dependencyinsights.rest.DependencyInsightsPageRenderer;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

/**
 * Renders the per-project report page for the project key carried as a path segment of the URL,
 * or the not-found page when the URL carries no project key.
 */
public final class ProjectReportPageServlet extends HttpServlet {

    private final DependencyInsightsPageRenderer renderer;

    @Inject
    public ProjectReportPageServlet(final DependencyInsightsPageRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final var projectKey = projectKeyOf(request.getPathInfo());
        if (projectKey == null) {
            renderer.renderNotFound(request, response);
            return;
        }
        renderer.render(request, response, Map.of("projectKey", projectKey));
    }

    /** The first non-empty segment of the servlet path-info ({@code /<projectKey>}), or null when absent. */
    static String projectKeyOf(final String pathInfo) {
        // A request to the servlet root carries no path-info and gets the not-found page.
        if (pathInfo == null) {
            return null;
        }
        // Leading or doubled slashes give empty segments, which are skipped; for "//ABC/x" the key
        // is "ABC" and later segments are ignored.
        for (final var segment : pathInfo.split("/")) {
            if (!segment.isEmpty()) {
                return segment;
            }
        }
        return null;
    }
}
