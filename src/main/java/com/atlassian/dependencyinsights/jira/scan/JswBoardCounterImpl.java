/*
 * Counts the Jira Software boards visible to a user by asking the RapidView service for an empty
 * page and returning that page's total. A service error is logged as a warning and counted as zero
 * boards.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequest;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.rapid.view.RapidViewQuery;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.user.ApplicationUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link BoardCounter} built against Jira Software's RapidView APIs.
 */
public class JswBoardCounterImpl implements BoardCounter {
    private static final Logger LOG = LoggerFactory.getLogger(JswBoardCounterImpl.class);

    /**
     * Requests no rows starting at offset zero, so the service returns only the total and no board
     * data.
     */
    private static final PageRequest ZERO_RESULTS = PageRequests.request(0L, 0);

    private final RapidViewService rapidViewService;

    public JswBoardCounterImpl(RapidViewService rapidViewService) {
        this.rapidViewService = rapidViewService;
    }

    @Override
    public long count(ApplicationUser triggeringUser) {
        return rapidViewService.getRapidViews(triggeringUser, ZERO_RESULTS, RapidViewQuery.noQuery())
                .fold(errors -> {
                    LOG.warn("Failed to read board count: {}", errors);
                    return 0L;
                }, Page::getTotal);
    }
}
