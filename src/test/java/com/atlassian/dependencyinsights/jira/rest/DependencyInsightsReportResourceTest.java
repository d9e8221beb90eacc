/*
 * Publishes a summary of three projects A, B and C through a SharedHomeReportStore in a temporary
 * home. It then reads pages through the resource to show how out-of-range paging values are
 * clamped.
 */
package com.atlassian.dependencyinsights.jira.rest;

import static com.atlassian.dependencyinsights.jira.rest.SortKeyTest.summary;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.dependencyinsights.jira.report.ReportSummary;
import com.atlassian.dependencyinsights.jira.rest.model.PagedProjectSummaries;
import com.atlassian.dependencyinsights.jira.rest.model.ReportSummaryView;
import com.atlassian.dependencyinsights.jira.store.DependencyInsightsReportStore;
import com.atlassian.dependencyinsights.jira.store.SharedHomeReportStore;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.FolderJiraHome;

class DependencyInsightsReportResourceTest {
    @Test
    void pagingIsClampedToTheMatchingProjects(@TempDir Path home) throws Exception {
        // The store keeps its files under the temporary folder, so nothing outlives the test.
        final SharedHomeReportStore store = new SharedHomeReportStore(new FolderJiraHome(home.toFile()));
        // The summary is published before the writer closes, so the snapshot is the latest one
        // when the resource reads it.
        try (DependencyInsightsReportStore.SnapshotWriter writer = store.beginSnapshot()) {
            writer.writeSummary(new ReportSummary(Instant.EPOCH, List.of(
                    summary("A", 0, 0, null), summary("B", 0, 0, null), summary("C", 0, 0, null))));
            writer.publish();
        }
        // The resource reads from the same store the snapshot was written to.
        final DependencyInsightsReportResource resource = new DependencyInsightsReportResource(store);

        // A negative startAt becomes 0 and a maxResults of 5000 is capped at 1000, so all three
        // projects are returned.
        assertEquals("0:1000:3:[A, B, C]", page(resource, -3, 5000));
        // A maxResults of 0 is raised to 1, so startAt 2 returns only C.
        assertEquals("2:1:3:[C]", page(resource, 2, 0));
        // A startAt of 7 is pulled back to the total of 3 and returns nothing, while a maxResults
        // of 50 is kept.
        assertEquals("3:50:3:[]", page(resource, 7, 50));
    }

    private static String page(DependencyInsightsReportResource resource, int startAt, int maxResults) {
        // The page is taken from the response entity and rendered as
        // "startAt:maxResults:total:keys".
        final PagedProjectSummaries page = ((ReportSummaryView) resource
                .latestReport(startAt, maxResults, null, SortDirection.ASC, null, null, null).getEntity()).projects();
        return page.startAt() + ":" + page.maxResults() + ":" + page.total() + ":"
                + page.values().stream().map(p -> p.projectKey()).toList();
    }
}
