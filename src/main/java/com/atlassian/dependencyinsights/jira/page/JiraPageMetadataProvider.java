/*
 * Supplies page metadata as a one-entry map holding the JSW-enabled flag, read from the imported
 * services on every call rather than cached.
 */
package com.atlassian.dependencyinsights.jira.page;

import com.atlassian.dependencyinsights.jira.spring.JiraOsgiServiceImports;
import com.atlassian.dependencyinsights.rest.PageMetadataProvider;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/** Provides JSW-specific metadata flags for the page. */
@Component
public class JiraPageMetadataProvider implements PageMetadataProvider {

    /**
     * Consumers of the page metadata look the flag up by this key, so renaming it breaks them.
     */
    private static final String JSW_ENABLED_METADATA_KEY = "dependency-insights-jsw-enabled";

    private final JiraOsgiServiceImports serviceImports;

    @Inject
    public JiraPageMetadataProvider(final JiraOsgiServiceImports serviceImports) {
        this.serviceImports = serviceImports;
    }

    @Override
    public Map<String, Boolean> getMetadata() {
        return Map.of(JSW_ENABLED_METADATA_KEY, serviceImports.isJswEnabled());
    }
}
