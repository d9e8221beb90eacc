/*
 * Maps boards onto scanned projects. Boards are read grouped by backing filter id, and those
 * filters' JQL is loaded. Each filter's JQL is parsed with the triggering user's permissions to
 * get its query context. Every board of a filter whose context names a fixed, non-empty set of
 * scanned projects is added to each of those projects in the analysis state. Progress goes to the
 * filters-and-boards phase, cancellation is checked before each filter, and each filter's outcome
 * is tallied in ScanStats and logged once at the end. Projects must already be in the state: with
 * none, every filter counts as empty-projects.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.Board;
import com.atlassian.dependencyinsights.jira.report.BoardRef;
import com.atlassian.dependencyinsights.jira.report.FilterRef;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.context.ProjectContext;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps no per-scan state in fields; a BoardReader is obtained from the provider at the start of
 * each scan.
 */
@Component
public final class BoardScanner {
    private static final Logger LOG = LoggerFactory.getLogger(BoardScanner.class);
    /**
     * Message keys. The progress key is given the completed and total filter counts as arguments.
     */
    private static final String ANALYZING_BOARDS_KEY = "dependency.insights.scan.filters.boards.reading";
    private static final String MAPPING_BOARD_FILTERS_KEY = "dependency.insights.scan.filters.boards.progress";
    private static final String COMPLETE_KEY = "dependency.insights.scan.filters.boards.complete";

    private final Provider<BoardReader> boardReaderProvider;
    private final FilterCatalogReader filterCatalogReader;
    private final SearchService searchService;
    private final I18nResolver i18nResolver;

    @Inject
    public BoardScanner(
            final Provider<BoardReader> boardReaderProvider,
            final FilterCatalogReader filterCatalogReader,
            final SearchService searchService,
            final I18nResolver i18nResolver
    ) {
        this.boardReaderProvider = boardReaderProvider;
        this.filterCatalogReader = filterCatalogReader;
        this.searchService = searchService;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Scan all known boards and map them to projects through the implicit project context of their backing filters.
     * @param state the analysis state to write boards into
     * @param triggeringUser user that initiated the analysis, used for permissions
     * @throws InterruptedException throws if this collector has been cancelled
     */
    public void scan(final JiraDependencyAnalysisState state, final ApplicationUser triggeringUser) throws InterruptedException {
        // Try-with-resources closes the phase progress even when cancellation throws
        // InterruptedException out of scanFilters.
        try (final AnalysisProgress filtersProgress = state.progressOf(AnalysisPhase.SCANNING_FILTERS_AND_BOARDS)) {
            scanFilters(state, triggeringUser, filtersProgress);
        }
    }

    private void scanFilters(
            final JiraDependencyAnalysisState state,
            final ApplicationUser triggeringUser,
            final AnalysisProgress progress
    ) throws InterruptedException {
        // Reports 0% and checks for cancellation before the board read, which may be slow.
        progress.update(0, i18nResolver.getText(ANALYZING_BOARDS_KEY));
        checkCanceled(progress);

        final Map<Long, List<BoardRef>> boardsByFilterId = boardReaderProvider.get().boardsByBackingFilterId(triggeringUser);
        // Only filters that actually back a board are looked up. Ids with no stored filter are
        // simply absent and counted as missing below.
        final Map<Long, SavedFilter> filtersById = filterCatalogReader.filtersById(boardsByFilterId.keySet());
        // Sorted ids give a stable processing order across runs.
        final List<Long> filterIds = boardsByFilterId.keySet().stream().sorted().toList();
        final ScanStats stats = new ScanStats(boardsByFilterId);

        // Reports 0 of N up front. With no filters, updateProgress stays silent and only the final
        // 100% is sent.
        updateProgress(progress, 0, filterIds.size());
        for (final long filterId : filterIds) {
            checkCanceled(progress);
            final SavedFilter filter = filtersById.get(filterId);
            // Each filter ends in exactly one outcome counter: missing, blank, or one of those set
            // inside mapImplicitContext. So the outcome counters add up to completedFilters when
            // the loop finishes.
            if (filter == null) {
                stats.missingFilters++;
            } else if (filter.jql() == null || filter.jql().isBlank()) {
                stats.blankFilters++;
            } else {
                mapImplicitContext(state, triggeringUser, boardsByFilterId.get(filterId), filter, stats);
            }
            stats.completedFilters++;
            // Counted for every outcome, failures included. Example: 3 of 4 filters done gives
            // 75%.
            updateProgress(progress, stats.completedFilters, filterIds.size());
        }
        progress.update(100, i18nResolver.getText(COMPLETE_KEY));
        logDiagnostics(stats);
    }

    private void mapImplicitContext(
            final JiraDependencyAnalysisState state,
            final ApplicationUser triggeringUser,
            final List<BoardRef> boards,
            final SavedFilter filter,
            final ScanStats stats
    ) {
        try {
            final SearchService.ParseResult parseResult = searchService.parseQuery(triggeringUser, filter.jql());
            // Invalid JQL is counted and skipped without touching the state.
            if (!parseResult.isValid()) {
                stats.invalidFilters++;
                return;
            }

            final QueryContext queryContext = searchService.getQueryContext(triggeringUser, parseResult.getQuery());
            final Set<Long> projectIds = new LinkedHashSet<>();
            // A filter contributes no boards at all once any context spans all projects, even if
            // earlier contexts had already named specific projects.
            for (QueryContext.ProjectIssueTypeContexts contexts : queryContext.getProjectIssueTypeContexts()) {
                final ProjectContext projectContext = contexts.getProjectContext();
                if (projectContext.isAll()) {
                    stats.undeterminedProjects++;
                    return; // global context: this is NOT a fixed set of projects
                }
                // Projects outside the scanned set are dropped. The LinkedHashSet keeps one id per
                // project when several issue-type contexts name it.
                if (state.scannedProjects().containsKey(projectContext.getProjectId())) {
                    projectIds.add(projectContext.getProjectId());
                }
            }

            if (projectIds.isEmpty()) {
                stats.emptyProjectFilters++;
                return; // context references no scanned project
            }

            final FilterRef filterRef = new FilterRef(filter.id(), filter.name());
            // Example: a filter spanning projects 10 and 20 and backing two boards makes four
            // addBoard calls, and each board records a count of 2. One Board instance is shared by
            // every project it is added to.
            final int count = projectIds.size();
            for (final BoardRef boardRef : boards) {
                final Board board = new Board(boardRef.boardId(), boardRef.boardName(), filterRef, count);
                for (long projectId : projectIds) {
                    state.addBoard(projectId, board);
                }
            }
            stats.mappedFilters++;
        } catch (final RuntimeException e) {
            stats.failedFilters++;
            LOG.debug("Failed to map board filter {} through its implicit project context", filter.id(), e);
        }
    }

    private void updateProgress(final AnalysisProgress progress, final long completed, final long total) {
        // Skipped when there are no filters, so no progress message is formatted for an empty
        // scan.
        if (total > 0) {
            progress.update(completed, total, i18nResolver.getText(MAPPING_BOARD_FILTERS_KEY, completed, total));
        }
    }

    private static void logDiagnostics(final ScanStats stats) {
        LOG.info("Mapped {} of {} board filters across {} boards; skipped missing={}, blank={}, invalid={}, failed={}, undetermined-projects={}, empty-projects={}",
                stats.mappedFilters, stats.boardFilterCount, stats.boardCount, stats.missingFilters,
                stats.blankFilters, stats.invalidFilters, stats.failedFilters,
                stats.undeterminedProjects, stats.emptyProjectFilters);
    }

    /**
     * Turns the cancel signal into InterruptedException, which stops the loop and propagates out
     * of scan.
     */
    private static void checkCanceled(final AnalysisProgress progress) throws InterruptedException {
        if (progress.isCanceled()) {
            throw new InterruptedException("Cancelled while scanning filters");
        }
    }

    /**
     * Mutable counters used by one scan on one thread. boardCount and boardFilterCount are fixed
     * when the board map is read.
     */
    private static final class ScanStats {
        private final long boardCount;
        private final long boardFilterCount;
        private long completedFilters;
        private long mappedFilters;
        private long missingFilters;
        private long blankFilters;
        private long invalidFilters;
        private long failedFilters;
        private long undeterminedProjects;
        private long emptyProjectFilters;

        private ScanStats(final Map<Long, List<BoardRef>> boardsByFilterId) {
            // Sums the board list sizes over all filters.
            boardCount = boardsByFilterId.values().stream().mapToLong(List::size).sum();
            boardFilterCount = boardsByFilterId.size();
        }
    }
}
