package com.atlassian.dependencyinsights.report;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packages a report snapshot directory into a single zip.
 *
 * <p>Entries are stored relative to the snapshot directory and written in a stable order for
 * reproducible output.
 */
public final class SnapshotArchiver {

    private SnapshotArchiver() {}

    /**
     * Archives the contents of {@code snapshotDir} into {@code targetZip}, reporting progress after each
     * file.
     */
    public static void archive(final Path snapshotDir, final Path targetZip, final ArchiveProgress progress)
            throws IOException {
        // The file list is gathered before the zip is created, so a target inside the snapshot
        // directory cannot show up in its own walk.
        final List<Path> files = filesToArchive(snapshotDir, targetZip);

        // Make sure the target's parent directory exists before opening the zip.
        Files.createDirectories(targetZip.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(targetZip))) {
            // Use the JDK's default deflate level.
            zip.setLevel(Deflater.DEFAULT_COMPRESSION);
            int written = 0;
            for (final Path file : files) {
                final String entryName = relativeEntryName(snapshotDir, file);
                zip.putNextEntry(new ZipEntry(entryName));
                Files.copy(file, zip);
                zip.closeEntry();
                // Pre-increment reports the files finished so far; for three files the calls are
                // (1,3), (2,3) and (3,3).
                progress.update(++written, files.size());
            }
        }
    }

    /**
     * The snapshot files to archive, sorted by their relative entry name for a stable order. Excludes
     * {@code targetZip} when it lies inside the snapshot directory, so the archive is never swept into
     * itself.
     */
    private static List<Path> filesToArchive(final Path snapshotDir, final Path targetZip) throws IOException {
        try (Stream<Path> walk = Files.walk(snapshotDir)) {
            // Only regular files become entries, so empty directories are left out of the archive.
            return walk.filter(Files::isRegularFile)
                    .filter(p -> !p.equals(targetZip))
                    .sorted(Comparator.comparing(p -> relativeEntryName(snapshotDir, p)))
                    .toList();
        }
    }

    /** Forward-slash entry name, as the zip format expects, regardless of the host OS separator. */
    private static String relativeEntryName(final Path snapshotDir, final Path file) {
        // On Windows "sub\a.json" becomes "sub/a.json"; on Unix the replace changes nothing.
        return snapshotDir.relativize(file).toString().replace(File.separatorChar, '/');
    }
}
