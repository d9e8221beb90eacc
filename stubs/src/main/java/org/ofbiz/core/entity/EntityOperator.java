/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package org.ofbiz.core.entity;

public enum EntityOperator {
    EQUALS,
    IN,
    AND
}
