/*
 * Loads saved filters by id from the SearchRequest entity, fetching only the id, name and request
 * columns. Null ids are dropped and duplicates removed first. The remaining ids are queried in
 * batches of at most LOOKUP_BATCH_SIZE with an IN condition, one iterator per batch. Ids with no
 * matching row are absent from the result, and the result map is immutable.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.stereotype.Component;

@Component
public final class FilterCatalogReader {
    /**
     * Caps the size of each IN list. Example: 1201 ids run as three queries of 500, 500 and 201.
     */
    static final int LOOKUP_BATCH_SIZE = 500;

    private static final String FILTER_ENTITY = "SearchRequest";
    private static final List<String> FILTER_FIELDS = List.of("id", "name", "request");

    private final OfBizDelegator ofBizDelegator;

    @Inject
    public FilterCatalogReader(final OfBizDelegator ofBizDelegator) {
        this.ofBizDelegator = ofBizDelegator;
    }

    public Map<Long, SavedFilter> filtersById(final Collection<Long> requestedIds) {
        final Map<Long, SavedFilter> filtersById = new HashMap<>();
        for (final List<Long> batch : batches(ids(requestedIds))) {
                // Rows come back ordered by id. The iterator is closed after each batch by
                // try-with-resources.
                try (final OfBizListIterator iterator = ofBizDelegator.findListIteratorByCondition(
                        FILTER_ENTITY,
                        new EntityExpr("id", EntityOperator.IN, batch),
                        null,
                        FILTER_FIELDS,
                        List.of("id"),
                        null
                )) {
                    GenericValue row;
                    // next() returns null once the rows are exhausted.
                    while ((row = iterator.next()) != null) {
                        final Long id = row.getLong("id");
                        // Rows without an id are skipped.
                        if (id != null) {
                            filtersById.put(id, new SavedFilter(id, row.getString("name"), row.getString("request")));
                        }
                    }
                }
        }
        // An empty request runs no query and returns an empty map.
        return Map.copyOf(filtersById);
    }

    private static List<Long> ids(final Collection<Long> values) {
        // LinkedHashSet removes duplicates while keeping first-seen order.
        final LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (final Long value : values) {
            if (value != null) {
                ids.add(value);
            }
        }
        return List.copyOf(ids);
    }

    private static <T> List<List<T>> batches(final List<T> values) {
        final List<List<T>> batches = new ArrayList<>();
        for (int startAt = 0; startAt < values.size(); startAt += LOOKUP_BATCH_SIZE) {
            // Each batch is copied, so it does not stay a view onto the whole id list.
            batches.add(List.copyOf(values.subList(startAt, Math.min(startAt + LOOKUP_BATCH_SIZE, values.size()))));
        }
        return batches;
    }
}
