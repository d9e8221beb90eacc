/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package org.ofbiz.core.entity;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

/** One entity row. Numbers, numeric strings and ISO-8601 timestamps are converted on read. */
public final class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, Object> fields) {
        this.entityName = entityName;
        this.fields = fields;
    }

    public String getString(String field) {
        // A field name the entity does not define reads as null here, where OfBiz's GenericEntity
        // throws IllegalArgumentException for a name that is not a field of the entity.
        final Object value = fields.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        final Object value = fields.get(field);
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(entityName + "." + field + " is not a number: " + value, e);
        }
    }

    public Timestamp getTimestamp(String field) {
        final Object value = fields.get(field);
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        return value instanceof Number number
                ? new Timestamp(number.longValue())
                : Timestamp.from(Instant.parse(value.toString()));
    }

    @Override
    public String toString() {
        return entityName + fields;
    }
}
