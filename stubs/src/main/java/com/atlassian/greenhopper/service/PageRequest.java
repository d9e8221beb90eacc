/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.greenhopper.service;

/** Which page to read: the first index and at most limit entries. */
public record PageRequest(long start, int limit) {}
