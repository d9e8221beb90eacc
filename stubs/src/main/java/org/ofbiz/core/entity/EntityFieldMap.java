/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package org.ofbiz.core.entity;

import java.util.Map;

/** Each field equals its value, the comparisons joined by operator. */
public record EntityFieldMap(Map<String, ?> fields, EntityOperator operator) implements EntityCondition {}
