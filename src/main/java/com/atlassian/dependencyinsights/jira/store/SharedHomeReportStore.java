package com.atlassian.dependencyinsights.jira.store;

import com.atlassian.dependencyinsights.jira.report.ClusterReport;
import com.atlassian.dependencyinsights.jira.report.ProjectReport;
import com.atlassian.dependencyinsights.jira.report.ProjectSummary;
import com.atlassian.dependencyinsights.jira.report.ReportSummary;
import com.atlassian.dependencyinsights.jira.settings.DependencyThresholds;
import com.atlassian.dependencyinsights.report.ReportArchive;
import com.atlassian.dependencyinsights.report.SnapshotArchiver;
import com.atlassian.jira.config.util.JiraHome;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Stores report JSON in a plugin-private directory under the JIRA shared home. Report files are
 * grouped in snapshot directories so readers never compose a report from files produced by
 * different analysis runs.
 */
@Component
public class SharedHomeReportStore implements DependencyInsightsReportStore {

    static final String BASE_DIR = "dependency-insights";

    static final String SNAPSHOT_PREFIX = "snapshot-";

    static final String STAGING_PREFIX = ".staging-";

    static final String DOWNLOAD_PREFIX = ".download-";

    static final String PROJECTS_DIR = "projects";

    static final String CLUSTERS_DIR = "clusters";

    static final String SUMMARY_FILE = "summary.json";

    private static final Logger LOG = LoggerFactory.getLogger(SharedHomeReportStore.class);

    /**
     * Any staging or download directory older than this is considered the residue of a crashed
     * run. A fresh temporary directory is never deleted, so a concurrent analysis or archive
     * download keeps working while another request cleans up.
     */
    private static final Duration ABANDONED_TEMPORARY_AGE = Duration.ofHours(24);

    /**
     * Snapshot directory names begin with a UTC timestamp of a fixed 19-character length, then
     * the sequence. Comparing names as strings therefore orders snapshots chronologically.
     */
    private static final DateTimeFormatter RUN_ID_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS'Z'")
                    .withZone(ZoneOffset.UTC);

    /**
     * Static, so every store instance in this JVM draws from one sequence.
     */
    private static final AtomicInteger RUN_ID_SEQUENCE = new AtomicInteger();

    private final Path baseDir;
    private final Path downloadsDir;
    private final ObjectMapper mapper;
    private final ObjectMapper measurementsMapper;

    @Inject
    public SharedHomeReportStore(JiraHome jiraHome) {
        /*
         * The report lives in the shared home, so every node of the JIRA cluster reads the same
         * report. Downloads are staged in the local home.
         */
        this(
                jiraHome.getHome().toPath().resolve(BASE_DIR),
                jiraHome.getLocalHome().toPath().resolve(BASE_DIR).resolve("downloads"));
    }

    SharedHomeReportStore(Path baseDir) {
        // Here downloads sits under baseDir. Its name lacks the snapshot prefix, so it is never
        // taken for a snapshot or pruned as one.
        this(baseDir, baseDir.resolve("downloads"));
    }

    SharedHomeReportStore(Path baseDir, Path downloadsDir) {
        this.baseDir = baseDir;
        this.downloadsDir = downloadsDir;
        // Dates are written as ISO-8601 strings rather than numeric timestamps.
        this.mapper = JsonMapper.builder()
                .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                .build();
        // Each partial reader omits bulky nested state, so a summary or measurement read only
        // binds the small measurement fields rather than the dependency graph, while the skipped
        // JSON is still parsed.
        this.measurementsMapper = mapper.rebuild()
                .addMixIn(ProjectReport.class, ProjectMeasurements.class)
                .addMixIn(ReportSummary.class, SummaryMetadata.class)
                .build();
    }

    @Override
    public SnapshotWriter beginSnapshot() throws IOException {
        // baseDir must exist before cleanup scans it and before staging is created inside it.
        Files.createDirectories(baseDir);
        deleteAbandonedTemporaryDirs();
        String runId = newChronologicallySortableRunId();
        // The staging name starts with a dot, not with SNAPSHOT_PREFIX. So newestSnapshot never
        // picks up a run that is still being written.
        Path staging = baseDir.resolve(STAGING_PREFIX + runId);
        Files.createDirectories(staging.resolve(PROJECTS_DIR));
        Files.createDirectories(staging.resolve(CLUSTERS_DIR));
        return new DirectorySnapshotWriter(runId, staging);
    }

    @Override
    public Optional<ReportSummary> readSummary() throws IOException {
        return readSummary(mapper);
    }

    @Override
    public Optional<DependencyThresholds> readThresholds()
            throws IOException {
        // Thresholds need only summary metadata, so the mapper that skips the projects list is
        // used.
        return readSummary(measurementsMapper).map(ReportSummary::thresholds);
    }

    private Optional<ReportSummary> readSummary(ObjectMapper reader) throws IOException {
        Optional<Path> snapshot = newestSnapshot();
        if (snapshot.isEmpty()) {
            return Optional.empty();
        }
        return read(snapshot.get().resolve(SUMMARY_FILE), ReportSummary.class, reader);
    }

    @Override
    public Optional<ProjectReport> readProject(String projectKey) throws IOException {
        if (!validateProjectKey(projectKey)) {
            return Optional.empty();
        }
        Optional<Path> snapshot = newestSnapshot();
        if (snapshot.isEmpty()) {
            return Optional.empty();
        }
        return read(getProjectFile(snapshot.get(), projectKey), ProjectReport.class);
    }

    @Override
    public Optional<ReportMeasurements> readMeasurements() throws IOException {
        Optional<Path> snapshot = newestSnapshot();
        if (snapshot.isEmpty()) {
            return Optional.empty();
        }
        Path directory = snapshot.get();
        // The full mapper is used here because the summary's projects list drives the loop, and
        // measurementsMapper would skip it.
        ReportSummary summary = read(directory.resolve(SUMMARY_FILE), ReportSummary.class)
                .orElseThrow(() -> new IOException("Missing report summary"));
        ArrayList<ProjectReport> projects = new ArrayList<>(summary.projects().size());
        for (ProjectSummary project : summary.projects()) {
            if (!validateProjectKey(project.projectKey())) {
                continue;
            }
            read(getProjectFile(directory, project.projectKey()), ProjectReport.class, measurementsMapper)
                    .ifPresent(projects::add);
        }
        // A listed project whose file is missing or whose key is invalid makes the counts differ.
        // For example, a summary with 3 projects and only 2 readable files gives 2 != 3 and fails,
        // rather than returning a partial measurement set.
        if (projects.size() != summary.projects().size()) {
            throw new IOException("Missing project reports");
        }
        return Optional.of(new ReportMeasurements(summary, projects));
    }

    /**
     * Ignore the dependency graph while preserving its whole-file parse.
     */
    @JsonIgnoreProperties("dependencies")
    private abstract static class ProjectMeasurements {}

    @JsonIgnoreProperties("projects")
    private abstract static class SummaryMetadata {}

    @Override
    public Optional<ClusterReport> readCluster(String clusterKey) throws IOException {
        if (!validateProjectKey(clusterKey)) {
            return Optional.empty();
        }
        Optional<Path> snapshot = newestSnapshot();
        if (snapshot.isEmpty()) {
            return Optional.empty();
        }
        return read(getClusterFile(snapshot.get(), clusterKey), ClusterReport.class);
    }

    @Override
    public Optional<ReportArchive> openLatestArchive() throws IOException {
        Optional<Path> snapshot = newestSnapshot();
        if (snapshot.isEmpty()) {
            return Optional.empty();
        }
        // Expired download directories are removed before a new one is added.
        deleteAbandonedTemporaryDirs();
        Files.createDirectories(downloadsDir);
        // A uniquely named directory per request keeps concurrent downloads apart. Its prefix
        // makes it eligible for abandoned-directory cleanup.
        Path download = Files.createTempDirectory(downloadsDir, DOWNLOAD_PREFIX);
        boolean opened = false;
        try {
            String name = archiveFileName(snapshot.get().getFileName().toString());
            Path zip = download.resolve(name);
            // The snapshot was chosen without a lock. Another analysis can replace it and prune
            // its directory before this download; in that case no archive is returned. Any other
            // I/O failure is a real storage problem.
            SnapshotArchiver.archive(snapshot.get(), zip, (written, total) -> {});
            // A snapshot pruned while it was being archived may have left a partial zip. This
            // check discards that zip instead of handing it out under the old snapshot's name.
            if (!Files.isDirectory(snapshot.get())) {
                return Optional.empty();
            }
            long size = Files.size(zip);
            InputStream content = Files.newInputStream(zip);
            // The stream opened above belongs to this archive. close() releases it before deleting
            // the directory that holds the zip.
            ReportArchive archive = new ReportArchive() {
                @Override
                public String fileName() {
                    return name;
                }

                @Override
                public long sizeBytes() {
                    return size;
                }

                @Override
                public InputStream content() {
                    return content;
                }

                @Override
                public void close() throws IOException {
                    try {
                        content.close();
                    } finally {
                        // The download directory is removed together with the archive.
                        if (Files.exists(download)) {
                            deleteRecursively(download);
                        }
                    }
                }
            };
            // Ownership of the download directory passes to the returned archive only from here.
            // Any exit before this point, including the early returns, lets the finally block
            // delete it.
            opened = true;
            return Optional.of(archive);
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (UncheckedIOException e) {
            if (e.getCause() instanceof NoSuchFileException) {
                return Optional.empty();
            }
            // I/O errors raised inside the archiver arrive wrapped in UncheckedIOException.
            // Unwrapping them lets callers see the same checked IOException as the other read
            // methods.
            throw e.getCause();
        } finally {
            if (!opened) {
                deleteRecursively(download);
            }
        }
    }

    /**
     * Derives the archive name from the already-timestamped snapshot name, so a request that
     * resolves a different latest snapshot (even within the same millisecond) cannot download one
     * run's bytes under another run's file name.
     */
    private static String archiveFileName(String snapshotDirName) {
        return "dependency-insights-" + snapshotDirName + ".zip";
    }

    private static boolean validateProjectKey(String projectKey) {
        /*
         * JIRA keys are alphanumeric. Rejecting every other character prevents path traversal.
         */
        return projectKey != null
                && !projectKey.isEmpty()
                && projectKey.chars().allMatch(Character::isLetterOrDigit);
    }

    /**
     * Project keys are case-insensitive, so the file name is uppercase: a read and a write of the
     * same key always address the same file.
     */
    private static Path getProjectFile(Path snapshot, String projectKey) {
        return keyedFile(snapshot.resolve(PROJECTS_DIR), projectKey);
    }

    private static Path getClusterFile(Path snapshot, String clusterKey) {
        return keyedFile(snapshot.resolve(CLUSTERS_DIR), clusterKey);
    }

    private static Path keyedFile(Path dir, String key) {
        // Locale.ROOT keeps the uppercasing independent of the server's default locale.
        return dir.resolve(key.toUpperCase(Locale.ROOT) + ".json");
    }

    private <T> Optional<T> read(Path file, Class<T> type) throws IOException {
        return read(file, type, mapper);
    }

    private <T> Optional<T> read(Path file, Class<T> type, ObjectMapper reader) throws IOException {
        // A missing file is reported as empty, not as an error.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(reader.readValue(file, type));
        } catch (JacksonException e) {
            // This covers a file pruned between the regular-file check and the parse.
            if (e.getCause() instanceof NoSuchFileException) {
                return Optional.empty();
            }
            throw new IOException("Failed to read " + file, e);
        }
    }

    private void write(Path file, Object value) throws IOException {
        try {
            mapper.writeValue(file, value);
        } catch (JacksonException e) {
            throw new IOException("Failed to write " + file, e);
        }
    }

    /**
     * Run id sortable by name. The UTC timestamp keeps ids sorted across restarts; the sequence
     * disambiguates ids sharing a timestamp within this JVM and repeats only after 10000 snapshots.
     */
    private static String newChronologicallySortableRunId() {
        // The sequence wraps at 10000, so a sequence value of 10000 formats as "-0000". The
        // 19-character timestamp plus "-NNNN" gives 24-character run ids.
        return RUN_ID_TIMESTAMP_FORMAT.format(Instant.now()) + String.format("-%04d", RUN_ID_SEQUENCE.incrementAndGet() % 10_000);
    }

    private Optional<Path> newestSnapshot() throws IOException {
        if (!Files.isDirectory(baseDir)) {
            return Optional.empty();
        }
        try (Stream<Path> entries = Files.list(baseDir)) {
            // Only directories with the snapshot prefix count. This excludes staging directories
            // and the downloads directory, even when downloads lives under baseDir.
            return entries.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().startsWith(SNAPSHOT_PREFIX))
                    // Names carry a fixed-width, zero-padded UTC timestamp, so lexicographic
                    // order is chronological — independent of the filesystem clock.
                    .max(Comparator.comparing(p -> p.getFileName().toString()));
        }
    }

    private void deleteAbandonedTemporaryDirs() {
        deleteAbandonedDirs(baseDir, STAGING_PREFIX);
        deleteAbandonedDirs(downloadsDir, DOWNLOAD_PREFIX);
    }

    private void deleteAbandonedDirs(Path directory, String prefix) {
        Instant cutoff = Instant.now().minus(ABANDONED_TEMPORARY_AGE);
        forEachChild(directory, p -> {
            if (!p.getFileName().toString().startsWith(prefix)) {
                return;
            }
            try {
                // A directory's last-modified time serves as its age. One created or modified
                // within the last 24 hours is kept.
                if (Files.getLastModifiedTime(p).toInstant().isBefore(cutoff)) {
                    deleteRecursively(p);
                }
            } catch (IOException e) {
                // An entry that vanished or cannot be inspected is skipped, so cleanup never fails
                // the request that triggered it.
                LOG.debug("Could not inspect temporary directory {}", p, e);
            }
        });
    }

    private void deleteSnapshotsOlderThan(Path keep) {
        forEachChild(baseDir, p -> {
            String name = p.getFileName().toString();
            if (name.startsWith(SNAPSHOT_PREFIX) && name.compareTo(keep.getFileName().toString()) < 0) {
                deleteRecursively(p);
            }
        });
    }

    private void forEachChild(Path directory, Consumer<Path> action) {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> entries = Files.list(directory)) {
            entries.forEach(action);
        } catch (IOException e) {
            LOG.warn("Failed to list dependency insights directory {}", directory, e);
        }
    }

    private static void deleteRecursively(Path path) {
        try (Stream<Path> paths = Files.walk(path)) {
            // Files.walk yields a parent before its children. Reverse order deletes children
            // first, so each directory is empty when it is removed.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    // deleteIfExists tolerates a concurrent cleanup removing the same entry. Other
                    // failures are logged rather than thrown.
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    LOG.warn("Failed to delete {}", p, e);
                }
            });
        } catch (IOException e) {
            LOG.warn("Failed to delete directory {}", path, e);
        }
    }

    private final class DirectorySnapshotWriter implements SnapshotWriter {

        private final String runId;
        private final Path staging;
        private boolean published;

        private DirectorySnapshotWriter(String runId, Path staging) {
            this.runId = runId;
            this.staging = staging;
        }

        @Override
        public void writeProject(ProjectReport report) throws IOException {
            // Writes reject the same keys that reads reject, so a write never produces a file no
            // read could address.
            if (!validateProjectKey(report.projectKey())) {
                throw new IllegalArgumentException("Invalid project key");
            }
            write(getProjectFile(staging, report.projectKey()), report);
        }

        @Override
        public void writeCluster(ClusterReport cluster) throws IOException {
            if (!validateProjectKey(cluster.clusterKey())) {
                throw new IllegalArgumentException("Invalid cluster key");
            }
            write(getClusterFile(staging, cluster.clusterKey()), cluster);
        }

        @Override
        public void writeSummary(ReportSummary summary) throws IOException {
            write(staging.resolve(SUMMARY_FILE), summary);
        }

        @Override
        public void publish() throws IOException {
            Path target = baseDir.resolve(SNAPSHOT_PREFIX + runId);
            try {
                // The rename makes all files of a run appear at once. A reader sees either the
                // previous snapshot or the complete new one.
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                /*
                 * Fall back to a plain move where the file system cannot rename the staging
                 * directory atomically.
                 */
                LOG.debug("Atomic move unsupported for {}, falling back to a plain move", baseDir, e);
                Files.move(staging, target);
            }
            // If either move throws, published stays false and close() removes the staging
            // directory. It is set before pruning, so a pruning problem cannot make close() touch
            // the new snapshot.
            published = true;
            // Only snapshots older than this one are pruned, so a newer one that a concurrent run
            // published first survives. A concurrent reader still holding an older path then hits
            // missing files, which read() turns into an empty result.
            deleteSnapshotsOlderThan(target);
        }

        @Override
        public void close() {
            // After a successful publish the staging path no longer exists, so only unpublished
            // runs are cleaned up.
            if (!published) {
                deleteRecursively(staging);
            }
        }
    }
}
