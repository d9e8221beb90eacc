package com.atlassian.dependencyinsights.jira.rest.model;

import com.atlassian.dependencyinsights.jira.report.SharedScheme;
import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A dependency of a project with the schemes and boards it shares and, if present, its issue links.
 */
public record ProjectDependencyView(
    long projectId,
    String projectKey,
    String projectName,
    ProjectDependencyView.IssueLinks issueLinks,
    Map<SharedSchemeType, SharedScheme> sharedSchemes,
    List<Long> sharedBoards) {

    public ProjectDependencyView {
        final var copy = new EnumMap<SharedSchemeType, SharedScheme>(SharedSchemeType.class);
        // EnumMap keeps the scheme types in declaration order; a null map fails here.
        copy.putAll(sharedSchemes);
        sharedSchemes = Collections.unmodifiableMap(copy);
        // Duplicate board ids, e.g. from qualified and unqualified sharing, are dropped keeping
        // first-seen order.
        sharedBoards = List.copyOf(new LinkedHashSet<>(sharedBoards));
    }

    /**
     * Issue link strength with the matched link count and the project's total link count.
     */
    public record IssueLinks(double strength, long matched, long total) {

        public IssueLinks {
            // A link entry needs at least one matched link and no more matches than links in
            // total, e.g. 3 of 10.
            if (matched <= 0 || total < matched) {
                throw new IllegalArgumentException("Dependency counts require 0 < matched <= total");
            }
        }
    }
}
