/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package org.ofbiz.core.entity;

/** A condition on an entity's rows. */
public sealed interface EntityCondition permits EntityExpr, EntityFieldMap {}
