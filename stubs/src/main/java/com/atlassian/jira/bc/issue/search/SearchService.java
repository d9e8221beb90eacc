/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.List;

public interface SearchService {
    ParseResult parseQuery(ApplicationUser searcher, String query);

    QueryContext getQueryContext(ApplicationUser searcher, Query query);

    /** The parsed query, or the errors that kept the text from parsing. */
    record ParseResult(Query query, List<String> errors) {
        public boolean isValid() {
            return errors.isEmpty();
        }

        public Query getQuery() {
            return query;
        }
    }
}
