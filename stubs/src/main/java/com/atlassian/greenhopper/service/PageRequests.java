/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.greenhopper.service;

public final class PageRequests {
    private PageRequests() {}

    public static PageRequest request(Long start, int limit) {
        return new PageRequest(start == null ? 0L : start, limit);
    }
}
