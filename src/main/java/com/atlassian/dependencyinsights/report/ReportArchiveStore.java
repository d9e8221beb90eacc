package com.atlassian.dependencyinsights.report;

import java.io.IOException;
import java.util.Optional;

/**
 * Produces the dependency-insights report download archive for the latest published report generation.
 */
public interface ReportArchiveStore {

    /**
     * Opens a download archive of the latest published report generation and returns it as a
     * {@link ReportArchive} the caller streams and then {@linkplain ReportArchive#close() closes}.
     * Returns empty when no generation has been published yet.
     *
     * <p>I/O failures propagate as {@link IOException}.
     */
    Optional<ReportArchive> openLatestArchive() throws IOException;
}
