package com.atlassian.dependencyinsights.jira.report;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Agile (Scrum/Kanban) board with resolved backing filter metadata.
 * The strength of board dependency between projects is calculated as 1 / (n - 1),
 * where n is the number of projects in the board's backing filter.
 *
 * @param id           The board ID
 * @param name         The board name
 * @param backingFilter The filter backing the board
 * @param projectCount The number of projects using the backing filter
 */
public record Board(long id, String name, FilterRef backingFilter, long projectCount) {

    /**
     * Zero is allowed, which gives a board whose filter matches no project a strength of zero.
     */
    public Board {
        if (projectCount < 0) {
            throw new IllegalArgumentException("Project count cannot be negative");
        }
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public double strength() {
        // For example, 5 projects give 1 / 4 = 0.25; 0 or 1 projects give 0 instead of dividing by
        // zero or a negative number.
        return (projectCount > 1) ? (1.0 / (projectCount - 1)) : 0;
    }
}
