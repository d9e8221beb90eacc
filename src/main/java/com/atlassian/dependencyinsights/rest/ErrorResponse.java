package com.atlassian.dependencyinsights.rest;

/**
 * Error body for the dependency-insights REST endpoints: a machine-readable {@code code} and a
 * display {@code message}.
 */
public record ErrorResponse(String code, String message) {}
