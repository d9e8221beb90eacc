/*
 * Groups the boards a user can see by the id of each board's saved filter, turning each board into
 * a BoardRef of its id and name. A service error is thrown as an IllegalStateException instead of
 * being returned as an empty map.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.BoardRef;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An implementation of {@link BoardReader} built against Jira Software's RapidView APIs.
 */
public final class JswBoardReaderImpl implements BoardReader {
    private final RapidViewService rapidViewService;

    public JswBoardReaderImpl(RapidViewService rapidViewService) {
        this.rapidViewService = rapidViewService;
    }

    @Override
    public Map<Long, List<BoardRef>> boardsByBackingFilterId(ApplicationUser user) {
        // Boards with a null filter id are dropped before grouping, because groupingBy rejects
        // null keys. The LinkedHashMap keeps filter ids in the order their first board arrives,
        // and boards that share a filter, e.g. two on filter 10, form one list under key 10 in
        // arrival order.
        return rapidViewService.getRapidViews(user)
                .fold(
                        errors -> {
                            throw new IllegalStateException("Failed to read Jira Software boards: " + errors);
                        },
                        boards -> boards.stream()
                                .filter(board -> board.getSavedFilterId() != null)
                                .collect(Collectors.groupingBy(
                                        RapidView::getSavedFilterId,
                                        LinkedHashMap::new,
                                        Collectors.mapping(board -> new BoardRef(board.getId(), board.getName()),
                                                Collectors.toList()))));
    }
}
