/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.util.profiling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts named timers; a stopped timer's duration is logged at debug level. */
public final class Timers {
    private static final Logger LOG = LoggerFactory.getLogger(Timers.class);

    private Timers() {}

    public static Ticker start(String name) {
        final long started = System.nanoTime();
        return () -> LOG.debug("{} took {} ms", name, (System.nanoTime() - started) / 1_000_000);
    }
}
