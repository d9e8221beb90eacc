/*
 * Declares one method that returns boolean values keyed by string names.
 */
package com.atlassian.dependencyinsights.rest;

import java.util.Map;

public interface PageMetadataProvider {

    Map<String, Boolean> getMetadata();
}
