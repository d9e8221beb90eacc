package com.atlassian.dependencyinsights.report;

/**
 * Reports the progress of building a report download archive.
 */
@FunctionalInterface
public interface ArchiveProgress {
    /**
     * Called after each snapshot file has been written into the archive.
     *
     * @param doneFiles number of snapshot files archived so far
     * @param totalFiles total number of snapshot files to archive
     */
    void update(int doneFiles, int totalFiles);
}
