package com.atlassian.dependencyinsights.jira.report;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.List;

/**
 * Normalized dependency to another project.
 *
 * <p>The JSON omits default fields: {@code issueLinks} is omitted when false, other fields are omitted when null or
 * empty.
 *
 * @param projectId The Jira ID of the project
 * @param projectKey The project key
 * @param projectName The project name
 * @param issueLinks Does this project have issue links to this project?
 * @param sharedSchemes The types of schemes shared with this project
 * @param sharedBoards The IDs of the boards shared with this project
 * @param unqualified Dependencies that do not meet the strength thresholds.
 */
public record ProjectDependency(
        long projectId,
        String projectKey,
        String projectName,
        @JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonSetter(nulls = Nulls.AS_EMPTY) boolean issueLinks,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) List<SharedSchemeType> sharedSchemes,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) List<Long> sharedBoards,
        @JsonInclude(JsonInclude.Include.NON_NULL) Unqualified unqualified) {

    /**
     * Null lists become empty lists so callers can iterate without null checks and the NON_EMPTY
     * rule omits them from JSON.
     */
    public ProjectDependency {
        sharedSchemes = (sharedSchemes == null) ? List.of() : sharedSchemes;
        sharedBoards = (sharedBoards == null) ? List.of() : sharedBoards;
    }

    /**
     * Builds a dependency with no unqualified part, which is then left out of the JSON entirely.
     */
    public ProjectDependency(
            long projectId,
            String projectKey,
            String projectName,
            boolean issueLinks,
            List<SharedSchemeType> sharedSchemes,
            List<Long> sharedBoards) {
        this(projectId, projectKey, projectName, issueLinks, sharedSchemes, sharedBoards, null);
    }

    /**
     * Dependencies to a project that do not meet the strength thresholds.
     */
    public record Unqualified(
            @JsonInclude(JsonInclude.Include.NON_DEFAULT) @JsonSetter(nulls = Nulls.AS_EMPTY) boolean issueLinks,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<SharedSchemeType> sharedSchemes,
            @JsonInclude(JsonInclude.Include.NON_EMPTY) List<Long> sharedBoards) {

        /**
         * Same null-to-empty normalisation as the outer record, so deserialised missing fields
         * behave like empty ones.
         */
        public Unqualified {
            sharedSchemes = (sharedSchemes == null) ? List.of() : sharedSchemes;
            sharedBoards = (sharedBoards == null) ? List.of() : sharedBoards;
        }
    }
}
