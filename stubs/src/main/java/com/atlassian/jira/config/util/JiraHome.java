/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    /** The shared home, the same folder for every node of a cluster. */
    File getHome();

    /** This node's own home. */
    File getLocalHome();
}
