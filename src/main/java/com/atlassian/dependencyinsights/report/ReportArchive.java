package com.atlassian.dependencyinsights.report;

import java.io.Closeable;
import java.io.InputStream;

/**
 * A streamable report download archive: its attachment metadata and a one-shot stream of the zip content.
 *
 * <p>Obtain one through {@link ReportArchiveStore#openLatestArchive()} and {@linkplain #close() close}
 * it once the content has been streamed out.
 */
public interface ReportArchive extends Closeable {

    /** The attachment file name for the archive. */
    String fileName();

    /**
     * The byte length of {@link #content()}, for a {@code Content-Length} header.
     */
    long sizeBytes();

    /**
     * The archive as a stream of zip content. Consumed once, before {@link #close()}.
     */
    InputStream content();
}
