/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
