package com.atlassian.dependencyinsights.jira.report;

/**
 * Reference to a board.
 *
 * @param boardId The internal Jira ID of the board
 * @param boardName The name of the board
 */
public record BoardRef(long boardId, String boardName) {}
