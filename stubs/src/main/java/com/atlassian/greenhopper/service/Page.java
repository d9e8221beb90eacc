/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.greenhopper.service;

import java.util.List;

/** One page of results and the total over all pages. */
public record Page<T>(List<T> values, long total) {
    public long getTotal() {
        return total;
    }
}
