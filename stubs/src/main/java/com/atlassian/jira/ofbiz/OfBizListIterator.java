/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizListIterator extends AutoCloseable {
    /** The next row, or null after the last one. */
    GenericValue next();

    @Override
    void close();
}
