/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.webresource.api;

/** Writes the links of a page's web resources; the plugin only hands it to its template. */
public interface WebResourceManager {}
