package com.atlassian.dependencyinsights.rest;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

/**
 * A plain servlet that serves the dependency-insights admin page. Rendering and the system-admin
 * check are delegated to {@link DependencyInsightsPageRenderer}.
 */
public final class DependencyInsightsPageServlet extends HttpServlet {
    private final DependencyInsightsPageRenderer renderer;

    @Inject
    public DependencyInsightsPageServlet(final DependencyInsightsPageRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No extra page context is passed. The renderer does the system-admin check itself, so
        // this servlet adds no gate of its own.
        renderer.render(request, response, Map.of());
    }
}
