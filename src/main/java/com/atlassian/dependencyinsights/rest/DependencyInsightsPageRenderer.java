package com.atlassian.dependencyinsights.rest;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Renders the dependency-insights admin page, gated to callers who are system administrators.
 */
@Component
public class DependencyInsightsPageRenderer {
    private static final String TEMPLATE = "templates/dependency-insights.vm";
    private final UserManager userManager;
    private final TemplateRenderer templateRenderer;
    private final WebResourceManager webResourceManager;
    private final PageMetadataProvider pageMetadataProvider;

    @Inject
    public DependencyInsightsPageRenderer(
            final UserManager userManager,
            final TemplateRenderer templateRenderer,
            final WebResourceManager webResourceManager,
            final PageMetadataProvider pageMetadataProvider) {
        this.userManager = userManager;
        this.templateRenderer = templateRenderer;
        this.webResourceManager = webResourceManager;
        this.pageMetadataProvider = pageMetadataProvider;
    }

    public void render(
            HttpServletRequest request, HttpServletResponse response, Map<String, Object> pageContext)
            throws IOException {
        if (!isSystemAdmin(request, response)) {
            return; // isSystemAdmin() already sent a 403
        }
        // The caller's map is copied because it may be immutable (the servlet passes Map.of()).
        // Copying also means the caller's map is never modified.
        final Map<String, Object> context = new HashMap<>(pageContext);
        // Expose the manager so the template can emit web-resource links.
        context.put("webResourceManager", webResourceManager);
        context.put("pageMetadata", pageMetadataProvider.getMetadata());
        templateRenderer.render(TEMPLATE, context, response.getWriter());
    }

    /**
     * Sends a 404 to a system administrator; any other caller gets a 403.
     */
    public void renderNotFound(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        if (!isSystemAdmin(request, response)) {
            return; // isSystemAdmin() already sent a 403
        }
        // The admin check comes first, so a non-admin gets 403 here as on the real page. Only
        // administrators can see that the page does not exist.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Returns true if the remote user is a system administrator. Otherwise it sends
     * {@link HttpServletResponse#SC_FORBIDDEN} and returns false.
     */
    private boolean isSystemAdmin(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        // Headers are set before the check, so both the rendered page and the 403 error carry the
        // no-cache headers and content type.
        setHeaders(response); // set all the basics irrespective of results
        if (userManager.isSystemAdmin(userManager.getRemoteUserKey(request))) {
            return true;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    private static void setHeaders(final HttpServletResponse response) {
        // Disable caching of the page and set the content type
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("X-Atlassian-Token", "no-check");
        // A date of 0 is the epoch, so the response counts as already expired.
        response.setDateHeader("Expires", 0);
        response.setContentType("text/html;charset=utf-8");
    }
}
