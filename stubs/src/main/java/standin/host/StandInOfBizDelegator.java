/*
 * Stand-in for Jira's entity engine: the data file's rows per entity, filtered by EntityExpr
 * (EQUALS, IN) and EntityFieldMap (AND) conditions, ordered, cut to the asked fields, counted.
 */
package standin.host;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizListIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityFieldMap;
import org.ofbiz.core.entity.EntityFindOptions;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

/**
 * Serves rows from the in-memory map in place of a database, sorting by one stable sort per
 * order-by field from last to first so the first field ends up deciding the order.
 */
public final class StandInOfBizDelegator implements OfBizDelegator, DelegatorInterface {
    private final Map<String, List<Map<String, Object>>> rowsByEntity;

    public StandInOfBizDelegator(Map<String, List<Map<String, Object>>> rowsByEntity) {
        this.rowsByEntity = rowsByEntity;
    }

    @Override
    public OfBizListIterator findListIteratorByCondition(String entityName, EntityCondition whereCondition,
            EntityCondition havingCondition, Collection<String> fieldsToSelect, List<String> orderBy,
            EntityFindOptions findOptions) {
        // The having condition and find options are ignored here, while the real delegator applies
        // them to its query.
        final List<Map<String, Object>> rows = new ArrayList<>(rows(entityName, whereCondition));
        if (orderBy != null) {
            // Each entry is used as a bare field name, so an entry with a direction such as "name
            // DESC" finds no column, every value compares as null and the order stays unchanged,
            // unlike the real delegator, which sorts descending.
            for (String field : orderBy.reversed()) {
                rows.sort(Comparator.comparing(row -> row.get(field), StandInOfBizDelegator::compareValues));
            }
        }
        final Iterator<Map<String, Object>> iterator = rows.iterator();
        return new OfBizListIterator() {
            @Override
            public GenericValue next() {
                return iterator.hasNext() ? new GenericValue(entityName, select(iterator.next(), fieldsToSelect)) : null;
            }

            @Override
            public void close() {
                // Nothing is held open.
            }
        };
    }

    @Override
    public long getCount(String entityName) {
        return rows(entityName, null).size();
    }

    @Override
    public DelegatorInterface getDelegatorInterface() {
        return this;
    }

    @Override
    public long countAll(String entityName) {
        return getCount(entityName);
    }

    @Override
    public long countByCondition(String entityName, String fieldName, EntityCondition where, EntityFindOptions options) {
        return rows(entityName, where).stream().filter(row -> row.get(fieldName) != null).count();
    }

    private List<Map<String, Object>> rows(String entityName, EntityCondition where) {
        return rowsByEntity.getOrDefault(entityName, List.of()).stream().filter(row -> matches(where, row)).toList();
    }

    private static Map<String, Object> select(Map<String, Object> row, Collection<String> fields) {
        if (fields == null) {
            return row;
        }
        final Map<String, Object> selected = new HashMap<>();
        fields.forEach(field -> selected.put(field, row.get(field)));
        return selected;
    }

    static boolean matches(EntityCondition condition, Map<String, Object> row) {
        return switch (condition) {
            case null -> true;
            case EntityExpr expr when expr.operator() == EntityOperator.EQUALS -> sameValue(row.get(expr.lhs()), expr.rhs());
            case EntityExpr expr when expr.operator() == EntityOperator.IN ->
                    ((Collection<?>) expr.rhs()).stream().anyMatch(value -> sameValue(row.get(expr.lhs()), value));
            case EntityFieldMap map when map.operator() == EntityOperator.AND ->
                    map.fields().entrySet().stream().allMatch(field -> sameValue(row.get(field.getKey()), field.getValue()));
            default -> throw new IllegalArgumentException("Unsupported condition " + condition);
        };
    }

    /** Compares as the database would after coercion: 10 and "10" are the same value. */
    private static boolean sameValue(Object column, Object value) {
        return column != null && value != null && String.valueOf(column).equals(String.valueOf(value));
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return Long.compare(x.longValue(), y.longValue());
        }
        return Comparator.nullsFirst(Comparator.<String>naturalOrder())
                .compare(a == null ? null : a.toString(), b == null ? null : b.toString());
    }
}
