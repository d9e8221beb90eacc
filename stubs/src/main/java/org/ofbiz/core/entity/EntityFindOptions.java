/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package org.ofbiz.core.entity;

/** Options of a find, such as a row limit; the plugin passes none. */
public final class EntityFindOptions {}
