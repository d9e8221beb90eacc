/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.jira.util;

import java.io.IOException;

public class RuntimeIOException extends RuntimeException {
    public RuntimeIOException(IOException cause) {
        super(cause);
    }
}
