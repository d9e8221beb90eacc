/*
 * Checks that a phase's subRange maps progress from 0 to 100 within the phase onto the phase's
 * span of overall progress. Values outside the range are clamped to the span's ends.
 */
package com.atlassian.dependencyinsights.jira.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AnalysisProgressTest {
    @Test
    void aSubRangeMapsItsPhaseOntoTheOverallPercentageAndClampsOutOfRangeValues() {
        final List<Integer> overall = new ArrayList<>();
        // The parent progress records each overall percentage it receives and ignores the message.
        final AnalysisProgress progress = (percentage, message) -> overall.add(percentage);
        // SCANNING_LINKS spans 50 to 75.
        try (AnalysisProgress links = progress.subRange(AnalysisPhase.SCANNING_LINKS)) {
            links.update(0, "start");
            // Half of the 25-point span is 12.5, and the result is 62, so the fraction is dropped.
            links.update(50, "half");
            // 3 of 8 is 37.5 percent of the span, which is 9.375 points, so the result is 59.
            links.update(3, 8, "three of eight");
            // 0 of 0 gives the start of the span, 50, instead of dividing by zero.
            links.update(0, 0, "nothing to do");
            // 150 is clamped to the end of the span, 75.
            links.update(150, "past the end");
            links.update(-5, "before the start");
            // More done than planned, 20 of 10, is clamped to 75 as well.
            links.update(20, 10, "more done than planned");
        }
        assertEquals(List.of(50, 62, 59, 50, 75, 50, 75), overall);
    }
}
