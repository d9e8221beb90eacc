/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldConfigurationScheme {
    Long getId();
}
