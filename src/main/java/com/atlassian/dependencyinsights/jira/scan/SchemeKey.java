/*
 * Pairs a shared scheme type with an id, and records compare by both.
 */
package com.atlassian.dependencyinsights.jira.scan;

import com.atlassian.dependencyinsights.jira.report.SharedSchemeType;

record SchemeKey(SharedSchemeType type, long id) {}
