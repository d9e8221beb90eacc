package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.BoardRef;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;

/**
 * Reads board metadata from Jira for board-filter scanning.
 */
@FunctionalInterface
public interface BoardReader
{
    /** Reader that never sees any boards. */
    BoardReader NOOP = ignored -> Map.of();

    /**
     * Returns boards keyed by their backing filter id.
     *
     * @param triggeringUser user the boards are read for
     */
    Map<Long, List<BoardRef>> boardsByBackingFilterId(ApplicationUser triggeringUser);
}
