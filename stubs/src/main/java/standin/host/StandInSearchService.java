/*
 * Stand-in for Jira's JQL search service. It parses a subset of JQL: clauses "field = value" and
 * "field in (value, ...)" joined by AND or OR, with an optional ORDER BY. The project clauses (by
 * key or id) give one project context each; a query with no project clause has the all-projects
 * context. Anything else does not parse.
 */
package standin.host;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.context.ProjectContext;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the query into tokens and walks them clause by clause, keeping only the values of project
 * clauses and checking the rest for form alone. Contexts are then built from the projects whose
 * upper-cased key or id is among those values.
 */
public final class StandInSearchService implements SearchService {
    private static final Pattern ORDER_BY = Pattern.compile("(?is)(^|\\s)order\\s+by\\s.*$");
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|'([^']*)'|[(),=]|[^\\s(),=\"']+");

    private final List<? extends Project> projects;

    public StandInSearchService(List<? extends Project> projects) {
        this.projects = projects;
    }

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        try {
            return new ParseResult(parse(query), List.of());
        } catch (IllegalArgumentException e) {
            return new ParseResult(null, List.of(e.getMessage()));
        }
    }

    @Override
    public QueryContext getQueryContext(ApplicationUser searcher, Query query) {
        final List<String> projectRefs = ((ProjectQuery) query).projectRefs();
        final List<QueryContext.ProjectIssueTypeContexts> contexts = new ArrayList<>();
        if (projectRefs == null) {
            contexts.add(() -> new Context(null, true));
        } else {
            projects.stream()
                    .filter(project -> projectRefs.contains(project.getKey().toUpperCase(Locale.ROOT))
                            || projectRefs.contains(String.valueOf(project.getId())))
                    .forEach(project -> contexts.add(() -> new Context(project.getId(), false)));
        }
        return () -> contexts;
    }

    private static ProjectQuery parse(String jql) {
        final List<String> tokens = tokens(ORDER_BY.matcher(jql).replaceFirst(""));
        List<String> projectRefs = null;
        int at = 0;
        while (at < tokens.size()) {
            final String field = token(tokens, at++);
            final String operator = token(tokens, at++).toLowerCase(Locale.ROOT);
            final List<String> values = new ArrayList<>();
            if (operator.equals("=")) {
                values.add(value(tokens, at++));
            } else if (operator.equals("in") && token(tokens, at++).equals("(")) {
                String separator;
                do {
                    values.add(value(tokens, at++));
                    separator = token(tokens, at++);
                } while (separator.equals(","));
                if (!separator.equals(")")) {
                    throw new IllegalArgumentException("Expected ',' or ')' in the values of '" + field + "'");
                }
            } else {
                throw new IllegalArgumentException("Expected '=' or 'in (' after '" + field + "'");
            }
            if (field.equalsIgnoreCase("project")) {
                // Values from every project clause are pooled whatever joins them, so "project = A
                // AND project = B" and "project = A OR project = B" both give contexts for A and
                // B.
                projectRefs = projectRefs == null ? new ArrayList<>() : projectRefs;
                for (String value : values) {
                    projectRefs.add(value.toUpperCase(Locale.ROOT));
                }
            }
            if (at < tokens.size() && !List.of("and", "or").contains(token(tokens, at++).toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Expected AND or OR after a clause");
            }
            // A trailing joiner fails here, so "project = A AND" does not parse.
            if (at == tokens.size() && List.of("and", "or").contains(tokens.get(at - 1).toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("A clause must follow AND or OR");
            }
        }
        return new ProjectQuery(projectRefs);
    }

    private static String token(List<String> tokens, int at) {
        if (at >= tokens.size()) {
            throw new IllegalArgumentException("The query ends in the middle of a clause");
        }
        return tokens.get(at);
    }

    private static String value(List<String> tokens, int at) {
        final String value = token(tokens, at);
        if (List.of("(", ")", ",", "=").contains(value)) {
            throw new IllegalArgumentException("Expected a value, found '" + value + "'");
        }
        return value;
    }

    private static List<String> tokens(String jql) {
        final List<String> tokens = new ArrayList<>();
        final Matcher matcher = TOKEN.matcher(jql);
        while (matcher.find()) {
            tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group());
        }
        return tokens;
    }

    /** The projects a query's project clauses name, upper-cased; null when it has none. */
    private record ProjectQuery(List<String> projectRefs) implements Query {}

    private record Context(Long getProjectId, boolean isAll) implements ProjectContext {}
}
