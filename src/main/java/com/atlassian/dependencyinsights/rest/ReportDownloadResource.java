/*
 * Serves the newest report archive as a zip download to system administrators. download() asks the
 * archive store for the latest archive and maps three outcomes: an IOException becomes 500
 * REPORT_READ_FAILED, an empty Optional becomes 404 REPORT_NOT_GENERATED, and a present archive is
 * streamed. Once opened, the archive is owned by the streaming body, which closes it after
 * writing; if building the response throws first, it is closed here instead. Error bodies are JSON
 * ErrorResponse objects carrying localized messages.
 */
package com.atlassian.dependencyinsights.rest;

import com.atlassian.dependencyinsights.report.ReportArchive;
import com.atlassian.dependencyinsights.report.ReportArchiveStore;
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams the latest report archive to a system administrator.
 */
@Path("report")
@SystemAdminOnly
public final class ReportDownloadResource {

    private static final Logger LOG = LoggerFactory.getLogger(ReportDownloadResource.class);

    /**
     * Error codes placed in the JSON error body alongside a localized message.
     */
    static final String REPORT_NOT_GENERATED = "REPORT_NOT_GENERATED";
    static final String REPORT_READ_FAILED = "REPORT_READ_FAILED";

    private final ReportArchiveStore archiveStore;
    private final I18nResolver i18nResolver;

    @Inject
    public ReportDownloadResource(
            final ReportArchiveStore archiveStore,
            final I18nResolver i18nResolver) {
        // Null collaborators fail at construction rather than on the first download request.
        this.archiveStore = Objects.requireNonNull(archiveStore);
        this.i18nResolver = Objects.requireNonNull(i18nResolver);
    }

    @GET
    @Path("/latest/download")
    @Produces("application/zip")
    public Response download() {
        final Optional<ReportArchive> archiveOrAbsent;
        try {
            archiveOrAbsent = archiveStore.openLatestArchive();
        } catch (final IOException archiveUnavailable) {
            LOG.error("Failed to open the dependency-insights report archive", archiveUnavailable);
            return errorResponse(
                    Response.Status.INTERNAL_SERVER_ERROR,
                    REPORT_READ_FAILED,
                    i18nResolver.getText("dependency.insights.report.download.failed"));
        }
        return archiveOrAbsent.isPresent()
                ? stream(archiveOrAbsent.get())
                : errorResponse(
                        Response.Status.NOT_FOUND,
                        REPORT_NOT_GENERATED,
                        i18nResolver.getText("dependency.insights.report.not.generated"));
    }

    /** Streams the archive's content once, closing it when streaming finishes — even on failure. */
    private static Response stream(final ReportArchive archive) {
        try {
            final InputStream content = archive.content();
            // This lambda runs later, when the framework writes the response body, so the archive
            // must stay open until then. Its finally closes the archive whether the transfer
            // succeeds or throws.
            final StreamingOutput body = output -> {
                try {
                    content.transferTo(output);
                } finally {
                    archive.close();
                }
            };
            // Content-Length is taken from the archive's reported size, so that size has to match
            // the bytes content() yields. The file name is inserted into Content-Disposition as
            // is.
            return Response.ok(body, "application/zip")
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + archive.fileName() + "\"")
                    .header(HttpHeaders.CONTENT_LENGTH, archive.sizeBytes())
                    // Never let a cached copy be served.
                    .header(HttpHeaders.CACHE_CONTROL, "no-store")
                    .build();
        } catch (final RuntimeException responseBuildFailed) {
            // Only a RuntimeException from fetching content or building the response lands here;
            // the body will then never run, so the archive is closed now and the same exception
            // rethrown.
            closeQuietly(archive);
            throw responseBuildFailed;
        }
    }

    /**
     * Used on a path that is already failing, so a close error is only logged and cannot replace
     * the exception being rethrown.
     */
    private static void closeQuietly(final ReportArchive archive) {
        try {
            archive.close();
        } catch (final IOException closeFailure) {
            LOG.warn("Failed to close the report archive after a failed response", closeFailure);
        }
    }

    private static Response errorResponse(final Response.Status status, final String code, final String message) {
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON)
                .entity(new ErrorResponse(code, message))
                .build();
    }

    /** Whether a report archive is available. */
    record AvailabilityBody(boolean available) {}
}
