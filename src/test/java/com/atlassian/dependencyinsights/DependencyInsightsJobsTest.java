/*
 * Runs the plugin's jobs against one StandInJira that is started once for the class and closed
 * after the last test. The tests share state and depend on their @Order: the analysis started in
 * test 2 produces the report that tests 3 to 6 read, and test 8 changes the thresholds last
 * because that rewrites the report. Every request goes through call, which adds Basic
 * authentication for a named user. awaitTask polls the last task until it finishes, and summaries,
 * keys and values flatten JSON answers into short lists that are easy to compare.
 */
package com.atlassian.dependencyinsights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.dependencyinsights.jira.analytics.AnalysisPhaseCancelledEvent;
import com.atlassian.dependencyinsights.jira.analytics.AnalysisPhaseSucceededEvent;
import com.atlassian.dependencyinsights.jira.scan.AnalysisPhase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.host.HostData;
import standin.host.StandInJira;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Each job of the plugin, called over HTTP as a user would, on the stand-in Jira of stubs/ loaded
 * with src/test/resources/test-data.json. The jobs run in order: before any analysis, the
 * analysis, its reports, a cancelled analysis, and last the new thresholds.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DependencyInsightsJobsTest {
    /** Issues of a project outside the instance: scanned and ignored, they keep an analysis running long enough to cancel. */
    private static final int FILLER_ISSUES = 100_000;
    /**
     * A single mapper both reads the host data resource and parses every response body.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * REST paths are appended to this prefix, and the prefix is appended to jira.baseUrl() in
     * call.
     */
    private static final String REST = "/rest/dependency-insights/1.0/";
    /**
     * This is the servlet path of the administration pages checked in test 7.
     */
    private static final String PAGES = "/plugins/servlet/dependency-insights";

    /**
     * One client is reused for every request of every test.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * The field is set in startJira and is visible to every test only because the PER_CLASS
     * lifecycle keeps one instance for the whole class.
     */
    private StandInJira jira;

    @BeforeAll
    void startJira(@TempDir Path home) throws Exception {
        final HostData data = JSON.readValue(getClass().getResourceAsStream("/test-data.json"), HostData.class);
        // The entities and the Issue list are copied into new mutable collections so the filler
        // can be added without touching the collections inside data.
        final Map<String, List<Map<String, Object>>> entities = new HashMap<>(data.entities());
        final List<Map<String, Object>> issues = new ArrayList<>(entities.get("Issue"));
        for (int i = 0; i < FILLER_ISSUES; i++) {
            // Filler ids run from 1000 to 100999, all in project 999, so issue ids in
            // test-data.json must stay outside that range to remain distinct.
            issues.add(Map.of("id", 1_000 + i, "project", 999));
        }
        entities.put("Issue", issues);
        // HostData is rebuilt with each original part except the enlarged entities map.
        jira = StandInJira.start(new HostData(data.users(), data.categories(), data.projects(), data.boards(),
                entities, data.automationRules(), data.customFields()), 0, home.toFile());
    }

    @AfterAll
    void stopJira() throws Exception {
        // Closes the instance started in startJira once every test has run.
        jira.close();
    }

    @Test
    @Order(1)
    void beforeAnyAnalysisThereIsNoTaskReportOrDownload() throws Exception {
        // With no task and no report yet, both reads answer 204 with no body, while the download
        // answers 404 with an error code.
        assertEquals(204, call("GET", REST + "analysis/tasks/last", "admin", null).statusCode());
        assertEquals(204, call("GET", REST + "report/latest", "admin", null).statusCode());
        final HttpResponse<byte[]> download = call("GET", REST + "report/latest/download", "admin", null);
        assertEquals(404, download.statusCode());
        assertEquals("REPORT_NOT_GENERATED", json(download).get("code").asString());
    }

    @Test
    @Order(2)
    void startsTheAnalysisRefusesASecondAndFollowsItToTheEnd() throws Exception {
        // The POST answers at once with a task that is not yet available, so the analysis runs in
        // the background.
        final JsonNode started = json(call("POST", REST + "analysis/tasks", "admin", null));
        assertEquals("ANALYSIS", started.get("kind").asString());
        assertFalse(started.get("available").asBoolean());
        // The second POST must arrive while the first task still runs, and the filler issues keep
        // it running long enough for that.
        final HttpResponse<byte[]> second = call("POST", REST + "analysis/tasks", "admin", null);
        assertEquals(409, second.statusCode());
        assertEquals("TASK_ALREADY_RUNNING", json(second).get("code").asString());

        // awaitTask returns the task only once it reports itself available.
        final JsonNode done = awaitTask(started.get("id").asString());
        assertEquals(100, done.get("progressPercentage").asInt());
        assertFalse(done.get("canceled").asBoolean());
        // An error that is JSON null marks a successful run, unlike a missing field.
        assertTrue(done.get("error").isNull());
        // Every phase published its success when it closed, in phase order.
        assertEquals(Arrays.stream(AnalysisPhase.values()).map(Enum::name).toList(), jira.events().published().stream()
                .map(event -> ((AnalysisPhaseSucceededEvent) event).phase()).toList());
    }

    @Test
    @Order(3)
    void readsThePagedSortedFilteredSummaryWithTheOverview() throws Exception {
        // Sorting descending by last access puts the most recent project first.
        final JsonNode report = json(call("GET", REST + "report/latest?sort=lastAccessedAt&order=desc", "admin", null));
        final JsonNode overview = report.get("overview");
        // The ten counter names are read in order and compared with the expected counts, paired by
        // position.
        assertEquals(List.of(4L, 1L, 4L, 1L, 3L, 2L, 3L, 1L, 2L, 4L), List.of("activeProjects", "archivedProjects",
                "boards", "automationRules", "customFields", "activeUsers", "activeIssues", "archivedIssues",
                "comments", "filters").stream().map(name -> overview.get(name).asLong()).toList());
        // Never accessed projects (GAMMA, EPS) sort last when descending; the stored key order breaks the tie.
        assertEquals(List.of("BETA:3:0:1:1:2024-06-01T00:00:00Z", "ALPHA:1:2:2:1:2024-05-01T00:00:00Z",
                "EPS:2:1:0:0:null", "GAMMA:2:1:0:1:null"), summaries(report));

        // Sorted by key the projects are ALPHA, BETA, EPS and GAMMA, so startAt 1 with maxResults
        // 2 gives BETA and EPS. The total still counts all four matches, not the size of the page.
        final JsonNode page = json(call("GET", REST + "report/latest?sort=key&startAt=1&maxResults=2", "admin", null));
        assertEquals(List.of("BETA", "EPS"), keys(page));
        assertEquals(4, page.get("projects").get("total").asInt());

        // ProjectFilter lowercases "ph" and finds it in ALPHA. The lower bound then also excludes
        // GAMMA and EPS, which were never accessed.
        final JsonNode filtered = json(call("GET", REST
                + "report/latest?project=ph&lastAccessedFrom=2024-01-01T00:00:00Z", "admin", null));
        assertEquals(List.of("ALPHA"), keys(filtered));
        // "yesterday" fails Instant.parse inside ProjectFilter.fromRaw, and the answer expected is
        // 400 with INVALID_REPORT_FILTER.
        final HttpResponse<byte[]> badFilter = call("GET", REST + "report/latest?lastAccessedTo=yesterday", "admin", null);
        assertEquals(400, badFilter.statusCode());
        assertEquals("INVALID_REPORT_FILTER", json(badFilter).get("code").asString());
    }

    @Test
    @Order(4)
    void readsOneProjectsDependenciesIndirectDependenciesAndThresholds() throws Exception {
        // The lowercase key in the path is expected to resolve to ALPHA.
        final JsonNode alpha = json(call("GET", REST + "report/latest/projects/alpha", "admin", null));
        final JsonNode beta = alpha.get("dependencies").get(0);
        assertEquals(1, alpha.get("dependencies").size());
        assertEquals("BETA", beta.get("projectKey").asString());
        // One matched issue link out of one total gives BETA a strength of 1.0.
        assertEquals(List.of(1.0, 1L, 1L), List.of(beta.get("issueLinks").get("strength").asDouble(),
                beta.get("issueLinks").get("matched").asLong(), beta.get("issueLinks").get("total").asLong()));
        // The shared WORKFLOW scheme has id 10.
        assertEquals(10, beta.get("sharedSchemes").get("WORKFLOW").get("id").asInt());
        // values turns numeric nodes into Long, so board ids compare equal to List.of(1L).
        assertEquals(List.of(1L), values(beta.get("sharedBoards")));
        // Indirect dependencies are the rest of ALPHA's cluster, listed by key.
        assertEquals(List.of("EPS", "GAMMA"), values(alpha.get("indirectDependencies")).stream()
                .map(ref -> ((JsonNode) ref).get("projectKey").asString()).toList());
        // The default schemes threshold of 0.01 appears here, the same value test 8 reads from the
        // settings before changing it.
        assertEquals(0.01, alpha.get("thresholds").get("schemes").asDouble());
        // The archived issue counts but adds no user or access time; boards come from mapped filters only.
        assertEquals(List.of("admin", "bob"), values(alpha.get("users")).stream()
                .map(user -> ((JsonNode) user).get("key").asString()).toList());
        assertEquals(List.of(1L), values(alpha.get("boards")).stream().map(board -> ((JsonNode) board).get("id").asLong()).toList());

        // An unknown key answers 404 with a code rather than an empty body.
        final HttpResponse<byte[]> missing = call("GET", REST + "report/latest/projects/NOPE", "admin", null);
        assertEquals(404, missing.statusCode());
        assertEquals("PROJECT_NOT_FOUND", json(missing).get("code").asString());
    }

    @Test
    @Order(5)
    void downloadsTheLatestSnapshotAsAZip() throws Exception {
        // The download succeeds now that test 2 has published a report.
        final HttpResponse<byte[]> download = call("GET", REST + "report/latest/download", "admin", null);
        assertEquals(200, download.statusCode());
        final List<String> entries = new ArrayList<>();
        // Only entry names are collected, in the order they appear in the archive.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The archive is expected to hold one cluster file for ALPHA, one file per project in key
        // order and summary.json last.
        assertEquals(List.of("clusters/ALPHA.json", "projects/ALPHA.json", "projects/BETA.json", "projects/EPS.json",
                "projects/GAMMA.json", "summary.json"), entries);
    }

    @Test
    @Order(6)
    void cancelsARunningAnalysisAndKeepsThePublishedReport() throws Exception {
        // generatedAt is captured so the end of the test can show that cancelling left the
        // published report in place.
        final String generatedAt = json(call("GET", REST + "report/latest", "admin", null)).get("generatedAt").asString();
        // Events are counted first so that only events from this run, taken with subList from this
        // index, are inspected.
        final int eventsBefore = jira.events().published().size();
        final String id = json(call("POST", REST + "analysis/tasks", "admin", null)).get("id").asString();
        // Deleting an unknown id answers 404 and must not disturb the running task.
        final HttpResponse<byte[]> other = call("DELETE", REST + "analysis/tasks/other", "admin", null);
        assertEquals(404, other.statusCode());
        assertEquals("TASK_NOT_FOUND", json(other).get("code").asString());

        // The DELETE answers with the task already marked as canceled.
        final JsonNode canceled = json(call("DELETE", REST + "analysis/tasks/" + id, "admin", null));
        assertTrue(canceled.get("canceled").asBoolean());
        final JsonNode last = awaitTask(id);
        assertTrue(last.get("canceled").asBoolean());
        // Progress below 100 shows the run stopped early, which needs the filler issues to keep it
        // busy.
        assertTrue(last.get("progressPercentage").asInt() < 100);
        // The task body stops at its next cancellation check, closing its phase as cancelled.
        for (int attempt = 0; attempt < 100 && jira.events().published().subList(eventsBefore, jira.events().published().size())
                .stream().noneMatch(AnalysisPhaseCancelledEvent.class::isInstance); attempt++) {
            // The cancelled event can arrive after the task reports itself available, so the loop
            // polls up to 100 times, 50 ms apart, about 5 seconds in all.
            Thread.sleep(50);
        }
        assertTrue(jira.events().published().subList(eventsBefore, jira.events().published().size()).stream()
                .anyMatch(AnalysisPhaseCancelledEvent.class::isInstance));
        // The same generatedAt means the cancelled run published nothing.
        assertEquals(generatedAt, json(call("GET", REST + "report/latest", "admin", null)).get("generatedAt").asString());
    }

    @Test
    @Order(7)
    void opensBothPagesAsAnAdministratorOnly() throws Exception {
        // The page marks whether the software board features are on, and the assertion reports the
        // whole page when the check fails.
        final String page = new String(call("GET", PAGES, "admin", null).body(), StandardCharsets.UTF_8);
        assertTrue(page.contains("data-dependency-insights-jsw-enabled=\"true\""), page);
        final HttpResponse<byte[]> project = call("GET", PAGES + "/project/BETA", "admin", null);
        assertEquals(200, project.statusCode());
        assertTrue(new String(project.body(), StandardCharsets.UTF_8).contains("data-project-key=\"BETA\""));
        // Without a key an administrator gets 404, yet bob gets 403 for the same path, so the
        // access check is expected before the key is looked up.
        assertEquals(404, call("GET", PAGES + "/project/", "admin", null).statusCode());
        assertEquals(403, call("GET", PAGES + "/project/", "bob", null).statusCode());
        assertEquals(403, call("GET", PAGES, "bob", null).statusCode());
        assertEquals(403, call("GET", REST + "analysis/settings", "bob", null).statusCode());
        // With no Authorization header the answer is 401, unlike the 403 for an authenticated user
        // who is not an administrator.
        assertEquals(401, call("GET", REST + "analysis/settings", null, null).statusCode());
    }

    @Test
    @Order(8)
    void readsChangesAndReappliesTheThresholds() throws Exception {
        // These are the default thresholds, compared as JSON trees so field order does not matter.
        assertEquals(JSON.readTree("{\"issueLinks\":0.001,\"schemes\":0.01,\"boards\":0.01}"),
                json(call("GET", REST + "analysis/settings", "admin", null)));
        // A body naming only issueLinks is rejected as a whole, and nothing is saved.
        final HttpResponse<byte[]> incomplete = call("PUT", REST + "analysis/settings", "admin", "{\"issueLinks\":0.5}");
        assertEquals(400, incomplete.statusCode());
        assertEquals("INVALID_DEPENDENCY_THRESHOLDS", json(incomplete).get("code").asString());

        final String thresholds = "{\"issueLinks\":0.001,\"schemes\":0.6,\"boards\":0.01}";
        // Accepting new thresholds answers 202 and starts a REAPPLY_THRESHOLDS task instead of a
        // full analysis.
        final HttpResponse<byte[]> accepted = call("PUT", REST + "analysis/settings", "admin", thresholds);
        assertEquals(202, accepted.statusCode());
        assertEquals("REAPPLY_THRESHOLDS", json(accepted).get("kind").asString());
        // The report is read only after the reapply task has finished, and it must not have been
        // cancelled.
        assertFalse(awaitTask(json(accepted).get("id").asString()).get("canceled").asBoolean());

        assertEquals(JSON.readTree(thresholds), json(call("GET", REST + "analysis/settings", "admin", null)));
        // The shared priority scheme (0.5) no longer counts: GAMMA and EPS leave ALPHA's cluster.
        assertEquals(List.of("ALPHA:1:0:2:1:2024-05-01T00:00:00Z", "BETA:1:0:1:1:2024-06-01T00:00:00Z",
                "EPS:0:0:0:0:null", "GAMMA:0:0:0:1:null"),
                summaries(json(call("GET", REST + "report/latest?sort=key", "admin", null))));
        // With no dependencies left through the scheme, ALPHA's cluster holds only itself and its
        // direct dependency, so the indirect list is empty.
        final JsonNode alpha = json(call("GET", REST + "report/latest/projects/ALPHA", "admin", null));
        assertEquals(0, alpha.get("indirectDependencies").size());
        assertEquals(0.6, alpha.get("thresholds").get("schemes").asDouble());
    }

    /**
     * Polls the last task up to 300 times, 100 ms apart, about 30 seconds in all. Each poll
     * asserts the id, so a different task taking its place fails at once instead of being waited
     * on.
     */
    private JsonNode awaitTask(String id) throws Exception {
        for (int attempt = 0; attempt < 300; attempt++) {
            final JsonNode last = json(call("GET", REST + "analysis/tasks/last", "admin", null));
            assertEquals(id, last.get("id").asString());
            if (last.get("available").asBoolean()) {
                return last;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Task " + id + " did not finish");
    }

    /** key:dependencies:indirect:users:issues:lastAccessedAt of each listed project. */
    private static List<String> summaries(JsonNode report) {
        return values(report.get("projects").get("values")).stream().map(node -> {
            final JsonNode p = (JsonNode) node;
            // Counts are read as text, and lastAccessedAt falls back to "null" for projects never
            // accessed, as the expected strings show.
            return String.join(":", p.get("projectKey").asString(), p.get("dependencyCount").asString(),
                    p.get("indirectDependencyCount").asString(), p.get("users").asString(),
                    p.get("issuesActive").asString(), p.get("lastAccessedAt").asString("null"));
        }).toList();
    }

    /**
     * This returns the project keys of the current page, in the order the server returned them.
     */
    private static List<String> keys(JsonNode report) {
        return values(report.get("projects").get("values")).stream()
                .map(node -> ((JsonNode) node).get("projectKey").asString()).toList();
    }

    /**
     * Numbers become Long and every other node stays a JsonNode, which is why callers cast the
     * elements back to JsonNode.
     */
    private static List<Object> values(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false)
                .map(node -> node.isNumber() ? (Object) node.asLong() : node).toList();
    }

    /**
     * Error answers are parsed too, since they carry their code in a JSON body.
     */
    private static JsonNode json(HttpResponse<byte[]> response) throws IOException {
        return JSON.readTree(response.body());
    }

    /**
     * The user is sent as "user:x" in Basic authentication. A null user sends no header, which the
     * 401 check needs. A null body sends no content, though Content-Type is always set to JSON.
     */
    private HttpResponse<byte[]> call(String method, String path, String user, String body) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(jira.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
