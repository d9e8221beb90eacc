/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.util.thread;

import org.slf4j.Logger;

/** Sets up and clears Jira's per-thread state around work on a thread Jira did not start. */
public interface JiraThreadLocalUtil {
    void preCall();

    void postCall(Logger log);
}
