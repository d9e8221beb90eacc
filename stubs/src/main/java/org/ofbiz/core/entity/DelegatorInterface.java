/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package org.ofbiz.core.entity;

public interface DelegatorInterface {
    long countAll(String entityName) throws GenericEntityException;

    /** Counts the rows matching where (every row when null) that have a value in fieldName. */
    long countByCondition(String entityName, String fieldName, EntityCondition where, EntityFindOptions options)
            throws GenericEntityException;
}
