/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.ofbiz;

import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityFindOptions;

public interface OfBizDelegator {
    /** Streams the rows of an entity that match where (every row when null), with the given fields only. */
    OfBizListIterator findListIteratorByCondition(String entityName, EntityCondition whereCondition,
            EntityCondition havingCondition, Collection<String> fieldsToSelect, List<String> orderBy,
            EntityFindOptions findOptions);

    long getCount(String entityName);

    DelegatorInterface getDelegatorInterface();
}
