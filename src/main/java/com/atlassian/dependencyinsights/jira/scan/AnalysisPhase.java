package com.atlassian.dependencyinsights.jira.scan;

/**
 * The sequential phases of an analysis run, used to translate per-phase progress into a single
 * monotonic percentage on the task.
 *
 * <p>Phases occupy fixed, non-overlapping percentage ranges: each phase starts where the previous one
 * ends.
 */
public enum AnalysisPhase
{ 
    /**
     * Each constant's argument is where the phase ends; it starts at the previous constant's end,
     * so a phase with a gap of one point, like SCANNING_FILTERS_AND_BOARDS at 15 to 16, barely
     * moves the bar.
     */
    LISTING_PROJECTS(1), 

    /** Reading Jira board configuration, resolving each board's backing filter context, and mapping
     * resolvable boards onto the already scanned projects. */
    SCANNING_FILTERS_AND_BOARDS(15),

    SCANNING_SHARED_PROJECT_RESOURCES(16), 

    BUILDING_SHARED_PROJECT_DEPENDENCIES(30),

    SCANNING_ISSUES(50),

    SCANNING_LINKS(75),

    SCANNING_VIEW_HISTORY(90),

    SCANNING_INSTANCE_OVERVIEW(93),

    ANALYSING_CLUSTERS(95),

    BUILDING_REPORTS(96),

    WRITING_REPORT(100);

    /**
     * Cached once because values() returns a fresh array on every call.
     */
    private static final AnalysisPhase[] VALUES = values();

    private final int endPercentage;

    AnalysisPhase(int endPercentage)
    {
        this.endPercentage = endPercentage;
    }

    /** Percentage at which this phase starts (inclusive). */
    public int startPercentage()
    {
        // The first phase starts at 0; every other phase starts at its predecessor's end, so the
        // constants must stay in ascending order for the ranges to be non-overlapping and
        // monotonic.
        return ordinal() == 0 ? AnalysisProgress.MIN_PERCENTAGE : VALUES[ordinal() - 1].endPercentage;
    }

    /** Percentage at which this phase ends (inclusive). */
    public int endPercentage()
    {
        return endPercentage;
    }
}
