/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.greenhopper.service.rapid.view;

/** A board query; noQuery() matches every board. */
public final class RapidViewQuery {
    private static final RapidViewQuery NO_QUERY = new RapidViewQuery();

    private RapidViewQuery() {}

    public static RapidViewQuery noQuery() {
        return NO_QUERY;
    }
}
