package com.atlassian.dependencyinsights.jira.report;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A scheme shared with projects.
 * The strength of a shared scheme dependency between projects is calculated as 1 / (n - 1),
 * where n is the number of projects using the scheme.
 *
 * @param id       The scheme ID
 * @param projects The number of projects using the scheme
 */
public record SharedScheme(long id, long projects) {

    public SharedScheme {
        // One project cannot share a scheme, and the check also keeps strength from dividing by
        // zero.
        if (projects < 2) {
            throw new IllegalArgumentException("A shared scheme requires at least two projects");
        }
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public double strength() {
        // For example, a scheme used by 3 projects has strength 1 / 2 = 0.5.
        return 1.0 / (projects - 1);
    }
}
