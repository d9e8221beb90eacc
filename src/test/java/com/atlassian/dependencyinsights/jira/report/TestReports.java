/*
 * Static factories build ProjectReport and Board values with fixed defaults, so rule tests supply
 * only ids, keys, schemes, boards and links. Names are always the key plus " name", and the
 * expected ProjectDependency values in DependencyGraphTest rely on that.
 */
package com.atlassian.dependencyinsights.jira.report;

import java.util.List;
import java.util.Map;

/** Builds the project reports the rule tests start from. */
public final class TestReports {
    /**
     * The class holds only static factories and is never instantiated.
     */
    private TestReports() {}

    public static ProjectReport project(long id, String key, Map<SharedSchemeType, SharedScheme> schemes,
            List<Board> boards, ProjectReport.LinkedProject... links) {
        // The links are passed through in the order given, and every other field takes a fixed
        // value.
        return new ProjectReport(id, key, key + " name", "software", null, List.of(), 1, 0, 10, List.of(links),
                List.of(), null, null, null, boards, schemes);
    }

    public static ProjectReport.LinkedProject link(long id, String key, double strength) {
        // The strength passed in is kept as given, and the name follows the same key plus " name"
        // rule.
        return new ProjectReport.LinkedProject(id, key, key + " name", strength, 1);
    }

    /** A board whose filter spans projectCount projects: strength 1 / (projectCount - 1). */
    public static Board board(long id, long projectCount) {
        // The filter shares the board's id, so each board has its own filter.
        return new Board(id, "Board " + id, new FilterRef(id, "Filter " + id), projectCount);
    }
}
