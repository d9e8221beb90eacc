/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.project.type;

public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
