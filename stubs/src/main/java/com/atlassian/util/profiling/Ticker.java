/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.util.profiling;

/** A running timer; closing it stops it. */
public interface Ticker extends AutoCloseable {
    @Override
    void close();
}
