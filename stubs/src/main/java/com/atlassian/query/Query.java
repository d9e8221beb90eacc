/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.query;

/** A parsed JQL query. */
public interface Query {}
