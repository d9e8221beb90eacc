/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.sal.api.user;

/** A user's stable key. */
public record UserKey(String stringValue) {}
