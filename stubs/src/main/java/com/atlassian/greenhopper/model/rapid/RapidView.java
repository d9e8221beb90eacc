/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.greenhopper.model.rapid;

/** A Jira Software board; savedFilterId is null when no filter backs it. */
public interface RapidView {
    Long getId();

    String getName();

    Long getSavedFilterId();
}
