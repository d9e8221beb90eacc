/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);

    void setString(String key, String value);
}
