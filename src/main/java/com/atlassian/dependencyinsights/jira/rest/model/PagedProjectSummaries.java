/*
 * Holds one page of project summaries; a null list becomes empty, and any other list is stored as
 * an unmodifiable copy.
 */
package com.atlassian.dependencyinsights.jira.rest.model;

import com.atlassian.dependencyinsights.jira.report.ProjectSummary;

import java.util.Collections;
import java.util.List;

public record PagedProjectSummaries(int startAt, int maxResults, int total, List<ProjectSummary> values) {

    public PagedProjectSummaries {
        values = values == null ? Collections.emptyList() : List.copyOf(values);
    }
}
