/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package org.ofbiz.core.entity;

/** Compares one field with a value: EQUALS a value, or IN a collection of values. */
public record EntityExpr(String lhs, EntityOperator operator, Object rhs) implements EntityCondition {}
