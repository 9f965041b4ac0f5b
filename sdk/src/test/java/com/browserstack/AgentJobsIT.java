/*
 * Runs the three suites once before any test and then checks what they left behind.
 * runSuiteOnBothPaths wipes target/agent-jobs, writes one project per run, starts CloudStandIn on
 * a free port, seeds failure history, and launches each child JVM in turn through run. Between
 * runs it notes the server's record count, so each run's requests form a separate slice. The @Test
 * methods share those slices and the project paths: cli reads each project's
 * log/cli-requests.jsonl, while records, at, values, sessions and marked read the server's
 * records. The slices depend on those counts, so the runs must stay sequential.
 */
package com.browserstack;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import browserstack.shaded.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import standin.cloud.CloudStandIn;

/**
 * Runs the suite of com.browserstack.e2e in a child JVM with the agent jar, once on the CLI path (the CLI stand-in)
 * and once on the legacy path (no CLI program), then SharedDriverScenario on the legacy path with parallel methods,
 * against the cloud stand-in and a real Chromium; each test checks one job of the SDK in what the stand-ins recorded.
 */
public class AgentJobsIT {
  /**
   * One mapper parses every JSONL line and writes the seeded history.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String SHOP = "com.browserstack.e2e.ShopScenario";
  private static final String CHECKOUT = "com.browserstack.e2e.CheckoutScenario";
  private static final String SHARED = "com.browserstack.e2e.SharedDriverScenario";
  /**
   * Session and test names take the form class-method, which the session-name and Percy snapshot
   * asserts expect.
   */
  private static final String SHOP_TEST = SHOP + "-searchFindsOneResult";
  private static final String CHECKOUT_TEST = CHECKOUT + "-totalIsTen";
  /**
   * Source paths relative to the source root, the form test orchestration uses.
   */
  private static final String SHOP_FILE = "com/browserstack/e2e/ShopScenario.java";
  private static final String CHECKOUT_FILE = "com/browserstack/e2e/CheckoutScenario.java";
  /**
   * Joining with a trailing empty element ends the text with a newline; the legacy project's
   * replace depends on the exact accessibilityOptions lines written here.
   */
  private static final String YML = String.join("\n", "userName: it-user", "accessKey: it-key", "framework: testng",
      "projectName: agent-jobs", "buildName: agent-jobs-build", "platforms:", "  - browserName: chrome",
      "    os: Linux", "testObservability: true", "accessibility: true", "accessibilityOptions:",
      "  wcagVersion: wcag21aa", "percy: true", "percyCaptureMode: auto", "testOrchestrationOptions:",
      "  runPreviouslyFailedFirst: true", "");

  /**
   * Set once in runSuiteOnBothPaths and only read by the tests.
   */
  private CloudStandIn cloud;
  private String base;
  private Path cliRun;
  private Path legacyRun;
  private Path sharedRun;
  /**
   * Each slice holds one run's server records in the order they arrived.
   */
  private List<Map<String, Object>> cliCloud;
  private List<Map<String, Object>> legacyCloud;
  private List<Map<String, Object>> sharedCloud;

  @BeforeClass
  public void runSuiteOnBothPaths() throws Exception {
    Path root = Paths.get(System.getProperty("basedir", "."), "target", "agent-jobs").toAbsolutePath();
    if (Files.exists(root)) {
      try (Stream<Path> files = Files.walk(root)) {
        // Reverse order deletes files before their directories, so each directory is already empty
        // when it is removed.
        files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
    }
    cliRun = project(root.resolve("cli"), YML);
    // the legacy path without accessibilityOptions
    legacyRun = project(root.resolve("legacy"), YML.replace("accessibilityOptions:\n  wcagVersion: wcag21aa\n", ""));
    sharedRun = project(root.resolve("shared"), YML);
    // Port 0 lets the OS choose a free port, and every request is also appended to
    // cloud-requests.jsonl.
    cloud = CloudStandIn.start(0, root.resolve("cloud-requests.jsonl"));
    base = "http://127.0.0.1:" + cloud.port();
    // history: CheckoutScenario failed in an earlier build, as the CLI and TestHub know it
    Files.writeString(cliRun.resolve("log/cli-requests.jsonl"), JSON.writeValueAsString(Map.of("method", "TestFrameworkEvent",
        "request", Map.of("event_json", Map.of("test_result", "failed", "test_file", CHECKOUT_FILE)))) + "\n");
    // The history batch is sent before from is taken, so it falls outside every run's slice.
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v1/batch"))
        .header("Authorization", "Bearer history").POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(
            List.of(Map.of("event_type", "TestRunFinished", "test_run", Map.of("result", "failed", "file_name", CHECKOUT_FILE))))))
        .build(), HttpResponse.BodyHandlers.discarding());
    int from = cloud.records().size();
    run(cliRun, System.getProperty("cli.path"), "-testclass", SHOP + "," + CHECKOUT);
    int middle = cloud.records().size();
    // A CLI path that does not exist puts the SDK on the legacy path.
    run(legacyRun, legacyRun.resolve("no-cli-here").toString(), "-testclass", SHOP + "," + CHECKOUT);
    int end = cloud.records().size();
    // Methods of the shared-driver scenario run in parallel.
    run(sharedRun, sharedRun.resolve("no-cli-here").toString(), "-testclass", SHARED, "-parallel", "methods");
    // subList views over the server's record list, cut at the counts taken between runs.
    cliCloud = cloud.records().subList(from, middle);
    legacyCloud = cloud.records().subList(middle, end);
    sharedCloud = cloud.records().subList(end, cloud.records().size());
  }

  /**
   * alwaysRun stops the server even when setup fails; cloud stays null if the server never
   * started.
   */
  @AfterClass(alwaysRun = true)
  public void stopCloud() {
    if (cloud != null) {
      cloud.stop();
    }
  }

  /**
   * Creates the project's log directory and writes its browserstack.yml.
   */
  private static Path project(Path dir, String yml) throws IOException {
    Files.createDirectories(dir.resolve("log"));
    Files.writeString(dir.resolve("browserstack.yml"), yml);
    return dir;
  }

  private void run(Path project, String cliPath, String... testng) throws Exception {
    // The child class path is the child.cp property followed by the path list stored in the file
    // named by child.cp.file.
    String cp = System.getProperty("child.cp") + File.pathSeparator
        + Files.readString(Paths.get(System.getProperty("child.cp.file"))).trim();
    // Uses the same JDK as this JVM with the agent attached; user.home points into the project, so
    // files under ~/.browserstack land in project/home.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-javaagent:" + System.getProperty("agent.jar"), "-Duser.home=" + project.resolve("home"), "-cp", cp,
        "org.testng.TestNG", "-d", project.resolve("testng").toString()));
    command.addAll(List.of(testng));
    // The child runs in the project directory, where the SDK finds browserstack.yml, and its
    // stdout and stderr go together to out.txt.
    ProcessBuilder pb = new ProcessBuilder(command)
        .directory(project.toFile()).redirectErrorStream(true).redirectOutput(project.resolve("out.txt").toFile());
    Map<String, String> env = pb.environment();
    // Every BrowserStack service, the hub and Percy are pointed at the local server.
    for (String service : new String[] {"API", "COLLECTOR", "EDS", "ACCESSIBILITY"}) {
      env.put("BROWSERSTACK_" + service + "_URL", base);
    }
    env.put("BROWSERSTACK_HUB_URL", base + "/wd/hub");
    env.put("PERCY_SERVER_ADDRESS", base);
    env.put("BROWSERSTACK_CLI_PATH", cliPath);
    Process suite = pb.start();
    // Only a timeout fails setup: the suite's exit code is not read, so failing scenarios still
    // leave records to check.
    if (!suite.waitFor(5, TimeUnit.MINUTES)) {
      suite.destroyForcibly();
      throw new AssertionError("the suite did not end in time, see " + project.resolve("out.txt"));
    }
  }

  // ---- what the stand-ins recorded

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> cli(Path project, String method, String kind) throws IOException {
    // For each line whose method matches, keeps the part named by kind, request or response; lines
    // without that part are skipped.
    List<Map<String, Object>> out = new ArrayList<>();
    for (String line : Files.readAllLines(project.resolve("log/cli-requests.jsonl"))) {
      Map<String, Object> r = JSON.readValue(line, Map.class);
      if (method.equals(r.get("method")) && r.get(kind) != null) {
        out.add((Map<String, Object>) r.get(kind));
      }
    }
    return out;
  }

  private static List<Map<String, Object>> records(List<Map<String, Object>> run, String method, String pathRegex) {
    // matches needs the whole path to fit, so "/wd/hub/session" does not pick up its subpaths.
    return run.stream().filter(r -> method.equals(r.get("method")) && String.valueOf(r.get("path")).matches(pathRegex))
        .collect(Collectors.toList());
  }

  private static Object at(Object node, Object... path) {
    for (Object key : path) {
      // Maps are looked up by key and lists by Integer index; any other step gives null, which
      // then stays null, as in at(r, "body", "issues", 0, "kind").
      node = node instanceof Map ? ((Map<?, ?>) node).get(key)
          : node instanceof List && key instanceof Integer ? ((List<?>) node).get((Integer) key) : null;
    }
    return node;
  }

  private static Set<Object> values(List<Map<String, Object>> maps, Object... path) {
    // Distinct values in first-seen order; a missing value appears as a null element.
    return maps.stream().map(m -> at(m, path)).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /** The Automate sessions of a run (ended by the driver's quit). */
  private static Set<Object> sessions(List<Map<String, Object>> run) {
    // Each quit ends in DELETE /wd/hub/session/<id>, so the session ids are taken from those
    // paths.
    return records(run, "DELETE", "/wd/hub/session/[^/]+").stream()
        .map(r -> String.valueOf(r.get("path")).substring("/wd/hub/session/".length())).collect(Collectors.toSet());
  }

  /** Per session: what was set through the Automate REST API, or through browserstack_executor scripts. */
  @SuppressWarnings("unchecked")
  private static Map<String, Map<String, Object>> marked(List<Map<String, Object>> run, boolean executor) throws IOException {
    Map<String, Map<String, Object>> out = new HashMap<>();
    // REST updates go to /automate/sessions/<id>.json with any HTTP method; executor scripts
    // arrive through WebDriver execute/sync calls.
    Pattern path = Pattern.compile(executor ? "/wd/hub/session/([^/]+)/execute/sync" : "/automate/sessions/([^/]+)\\.json");
    for (Map<String, Object> r : run) {
      Matcher m = path.matcher(String.valueOf(r.get("path")));
      String script = String.valueOf(at(r, "body", "script"));
      // REST bodies are merged whole, and later values replace earlier ones for the same key.
      if (m.matches() && !executor) {
        out.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).putAll((Map<String, Object>) r.get("body"));
      } else if (m.matches() && script.startsWith("browserstack_executor:")) {
        Map<String, Object> command = JSON.readValue(script.substring("browserstack_executor:".length()), Map.class);
        // Only setSession actions count, and their arguments are merged, so a name from one script
        // and a status from another end up in one map.
        if (String.valueOf(command.get("action")).startsWith("setSession")) {
          out.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).putAll((Map<String, Object>) command.get("arguments"));
        }
      }
    }
    return out;
  }

  private static void assertMarked(Map<String, Map<String, Object>> marked, Set<Object> sessions) {
    // Every ended session must be marked, and nothing else may be.
    assertEquals(marked.keySet(), sessions);
    // toMap throws on duplicate names, so two sessions with the same name fail the test.
    Map<Object, Map<String, Object>> byName = marked.values().stream().collect(Collectors.toMap(m -> m.get("name"), m -> m));
    assertEquals(byName.get(SHOP_TEST).get("status"), "passed");
    assertEquals(byName.get(CHECKOUT_TEST).get("status"), "failed");
    // The reason carries TestNG's assertion message from the checkout scenario.
    assertTrue(String.valueOf(byName.get(CHECKOUT_TEST).get("reason")).contains("expected [$10] but found [$12]"));
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> batchEvents(String type) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> r : records(legacyCloud, "POST", "/api/v1/batch")) {
      // Each legacy batch request must carry an authorization header of exactly "Bearer".
      assertEquals(at(r, "headers", "authorization"), "Bearer");
      ((List<Map<String, Object>>) r.get("body")).stream().filter(e -> type.equals(e.get("event_type"))).forEach(out::add);
    }
    return out;
  }

  private List<Map<String, Object>> testEvents() throws IOException {
    // The after-test event of each test; the seeded history line has neither field and is dropped.
    return cli(cliRun, "TestFrameworkEvent", "request").stream()
        .filter(e -> "TEST".equals(e.get("test_framework_state")) && "POST".equals(e.get("test_hook_state")))
        .collect(Collectors.toList());
  }

  // ---- the jobs

  @Test
  public void cliSessionIsStartedWithModulesFromTheConfigAndStopped() throws IOException {
    // The first StartBinSession must point the CLI at this project's config file.
    Map<String, Object> start = cli(cliRun, "StartBinSession", "request").get(0);
    assertEquals(start.get("path_config"), cliRun.resolve("browserstack.yml").toString());
    Object id = start.get("bin_session_id");
    // Connect and stop must use the same bin session id as the start.
    assertEquals(values(cli(cliRun, "ConnectBinSession", "request"), "bin_session_id"), Set.of(id));
    assertEquals(values(cli(cliRun, "StopBinSession", "request"), "bin_session_id"), Set.of(id));
    // The SDK logs each configured module together with the session id.
    Matcher m = Pattern.compile("configured module=(\\w+) & " + id).matcher(Files.readString(cliRun.resolve("log/sdk.log")));
    Set<String> modules = new LinkedHashSet<>();
    while (m.find()) {
      modules.add(m.group(1));
    }
    // Set equality ignores order; no AIModule is expected because the YAML has no selfHeal.
    assertEquals(modules, Set.of("WebdriverModule", "TestHubModule", "ObservabilityModule", "AccessibilityModule", "PercyModule"));
  }

  @Test
  public void driverIsSetUpThroughDriverInitAndTrackedFromStartToStop() throws IOException {
    Set<Object> sessions = sessions(cliCloud);
    // One Automate session per scenario class.
    assertEquals(sessions.size(), 2);
    assertEquals(values(cli(cliRun, "DriverInit", "request"), "user_input_params", "browserName"), Set.of("chrome"));
    for (Map<String, Object> create : records(cliCloud, "POST", "/wd/hub/session")) {
      // The body was parsed into a Map, so its toString form is searched; the os key must reach
      // bstack:options.
      assertTrue(String.valueOf(create.get("body")).contains("bstack:options={os=Linux}"), "DriverInit's caps: " + create);
    }
    // Framework start and stop must report exactly the Automate session ids.
    assertEquals(values(cli(cliRun, "AutomationFrameworkStart", "request"), "framework_session_id"), sessions);
    assertEquals(values(cli(cliRun, "AutomationFrameworkStop", "request"), "framework_session_id"), sessions);
  }

  @Test
  public void sessionsAreNamedAndMarkedWithTheirTestsResults() throws IOException {
    // The CLI run marks sessions through the REST API and the legacy run through executor scripts.
    assertMarked(marked(cliCloud, false), sessions(cliCloud));
    assertMarked(marked(legacyCloud, true), sessions(legacyCloud));
    // The legacy run also sets status through REST, and across its sessions that gives both
    // results.
    assertEquals(values(new ArrayList<>(marked(legacyCloud, false).values()), "status"), Set.of("passed", "failed"));
    // the <test>'s driver, made on another thread than its test, which fails with no message
    assertEquals(marked(sharedCloud, true).get(sessions(sharedCloud).iterator().next()),
        Map.of("name", SHARED + "-failsWithoutMessage", "status", "failed", "reason", "java.lang.NullPointerException"));
  }

  @Test
  public void testsAreReported() throws IOException {
    // toMap fails on a duplicate class, so each scenario must report exactly one finished test.
    Map<Object, Object> results = testEvents().stream()
        .collect(Collectors.toMap(e -> at(e, "event_json", "test_class"), e -> at(e, "event_json", "test_result")));
    assertEquals(results, Map.of(SHOP, "passed", CHECKOUT, "failed"));
    Set<Object> uuids = values(testEvents(), "event_json", "test_uuid");
    List<Map<String, Object>> sessionEvents = cli(cliRun, "TestSessionEvent", "request");
    // Session events must cover exactly the tests' uuids.
    assertEquals(values(sessionEvents, "test_uuid"), uuids);
    // The first automation session of the events must together match this run's sessions.
    assertEquals(values(sessionEvents, "automation_sessions", 0, "framework_session_id"), sessions(cliCloud));

    // The legacy build request uses Basic auth built from the user name and has observability on
    // in its product_map.
    Map<String, Object> build = records(legacyCloud, "POST", "/api/v2/builds").get(0);
    assertEquals(at(build, "headers", "authorization"), "Basic user=it-user");
    assertEquals(at(build, "body", "product_map", "observability"), true);
    assertEquals(values(batchEvents("TestRunStarted"), "test_run", "scope"), Set.of(SHOP, CHECKOUT));
    Map<Object, Object> legacyResults = batchEvents("TestRunFinished").stream()
        .collect(Collectors.toMap(e -> at(e, "test_run", "scope"), e -> at(e, "test_run", "result")));
    assertEquals(legacyResults, Map.of(SHOP, "passed", CHECKOUT, "failed"));
    // Legacy finished runs name their Automate sessions under integrations.browserstack.
    assertEquals(values(batchEvents("TestRunFinished"), "test_run", "integrations", "browserstack", "session_id"), sessions(legacyCloud));
  }

  @Test
  public void screenshotsAttachmentsAndOutputAreLoggedToTheirTest() throws IOException {
    // The shop test's uuid, which every CLI log must carry.
    Object shopUuid = testEvents().stream().filter(e -> SHOP.equals(at(e, "event_json", "test_class")))
        .map(e -> at(e, "event_json", "test_uuid")).findFirst().orElse(null);
    Map<Object, Object> kinds = new HashMap<>();
    for (Map<String, Object> event : cli(cliRun, "LogCreatedEvent", "request")) {
      for (Object log : (List<?>) event.get("logs")) {
        assertEquals(at(log, "uuid"), shopUuid, "log of the running test: " + log);
        // Keeps the first value per kind: attachments by file name, all other kinds by message.
        kinds.merge(at(log, "kind"), at(log, "kind").equals("TEST_ATTACHMENT") ? at(log, "file_name") : at(log, "message"), (a, b) -> a);
      }
    }
    assertTrue(String.valueOf(kinds.get("TEST_SCREENSHOT")).startsWith("iVBOR"), "a PNG screenshot: " + kinds);
    assertEquals(kinds.get("TEST_ATTACHMENT"), "receipt.txt");
    assertEquals(kinds.get("TEST_LOG"), "searched Shop");
    assertFalse(Files.readString(cliRun.resolve("log/sdk.log")).contains("observer of"), "the screenshot before the test breaks no hook");

    Object legacyShopUuid = batchEvents("TestRunStarted").stream().filter(e -> SHOP.equals(at(e, "test_run", "scope")))
        .map(e -> at(e, "test_run", "uuid")).findFirst().orElse(null);
    // The first LogCreated event must be the shop test's printed line, tied to its legacy uuid.
    Map<String, Object> log = batchEvents("LogCreated").get(0);
    assertEquals(at(log, "logs", 0, "message"), "searched Shop");
    assertEquals(at(log, "logs", 0, "test_run_uuid"), legacyShopUuid);
    for (List<Map<String, Object>> run : List.of(cliCloud, legacyCloud)) {
      // ObservabilitySync scripts come from sendSync; splitting
      // "/wd/hub/session/<id>/execute/sync" on / puts the id at index 4, and every session of both
      // runs needs one.
      assertEquals(records(run, "POST", "/wd/hub/session/[^/]+/execute/sync").stream()
          .filter(r -> String.valueOf(at(r, "body", "script")).contains("ObservabilitySync:"))
          .map(r -> String.valueOf(r.get("path")).split("/")[4]).collect(Collectors.toSet()), sessions(run), "o11y sync");
    }
  }

  @Test
  public void pagesAreScannedForAccessibility() throws IOException {
    Set<Object> uuids = values(testEvents(), "event_json", "test_uuid");
    List<Map<String, Object>> saved = records(cliCloud, "POST", "/api/v1/automate/save");
    // Scans are saved under the test uuids, which getParamsForScan sends as thTestRunUuid.
    assertEquals(values(saved, "body", "thTestRunUuid"), uuids);
    // The first issue kinds across all saves must include image-alt.
    assertTrue(String.valueOf(values(saved, "body", "issues", 0, "kind")).contains("image-alt"));
    // On the legacy path, scans are saved under the TestHub test run uuids.
    assertEquals(values(records(legacyCloud, "POST", "/api/v1/automate/save"), "body", "thTestRunUuid"),
        values(batchEvents("TestRunStarted"), "test_run", "uuid"));
    for (Path run : new Path[] {cliRun, legacyRun}) {
      // Both runs must print the same three issues and the same summary.
      assertTrue(Files.readString(run.resolve("out.txt")).contains("a11y results 3 summary {html-has-lang=1, image-alt=1, label=1}"), run.toString());
    }
    // The legacy YAML has no accessibilityOptions, so its build request carries no accessibility
    // key.
    assertEquals(at(records(legacyCloud, "POST", "/api/v2/builds").get(0), "body", "accessibility"), null, "no settings");
    // Found under project/home because run sets user.home there.
    String commands = Files.readString(legacyRun.resolve("home/.browserstack/commands.json"));
    assertTrue(commands.contains("\"name\":\"scan\"") && commands.contains("\"commandsToWrap\""), commands);
  }

  @Test
  public void percySnapshotsAreTakenAutomatically() {
    // Percy's health must have been checked at least once.
    assertFalse(records(cliCloud, "GET", "/percy/healthcheck").isEmpty());
    List<Map<String, Object>> snapshots = records(cliCloud, "POST", "/percy/automateScreenshot");
    Set<Object> snapshotSessions = values(snapshots, "body", "sessionId");
    // Snapshots must come from exactly one of the run's sessions.
    assertTrue(snapshotSessions.size() == 1 && sessions(cliCloud).containsAll(snapshotSessions), snapshotSessions.toString());
    // Passes for a name such as SHOP_TEST + "-1", the sessionName-n form that PercyCaptureSession
    // makes.
    assertTrue(String.valueOf(values(snapshots, "body", "snapshotName")).contains(SHOP_TEST), "on the shop test's click");
  }

  @Test
  public void previouslyFailedTestsRunFirst() throws IOException {
    // Orchestration receives the files in run order, shop first, and the seeded history puts
    // checkout first in the answer; the first finished test confirms the new order.
    assertEquals(at(cli(cliRun, "TestOrchestration", "request").get(0), "test_files", 0), SHOP_FILE);
    assertEquals(at(cli(cliRun, "TestOrchestration", "response").get(0), "ordered_test_files", 0), CHECKOUT_FILE);
    assertEquals(at(testEvents().get(0), "event_json", "test_class"), CHECKOUT);
    // The legacy path calls the split-tests API, polls its result and also starts checkout first.
    assertEquals(at(records(legacyCloud, "POST", "/testorchestration/api/v1/split-tests").get(0), "body", "tests", 0, "filePath"), SHOP_FILE);
    assertFalse(records(legacyCloud, "GET", "/testorchestration/api/v1/split-tests/[^/]+/result").isEmpty());
    assertEquals(at(batchEvents("TestRunStarted").get(0), "test_run", "scope"), CHECKOUT);
  }

  @Test
  public void keyMetricsAreSentAtCleanup() throws IOException {
    for (Path run : new Path[] {cliRun, legacyRun}) {
      // Each run must send exactly one batch of key metrics.
      List<Map<String, Object>> sent = records(run == cliRun ? cliCloud : legacyCloud, "POST", "/send_sdk_events");
      assertEquals(sent.size(), 1, run.toString());
      String measures = String.valueOf(at(sent.get(0), "body", "data", "event_json"));
      assertTrue(measures.contains("\"eventName\":\"sdk:cleanup\"") && measures.contains("\"eventName\":\"sdk:pre:test\""), measures);
      // event_json is itself a JSON string, and it must hold sdkRunId.
      assertTrue(JSON.readTree(measures).has("sdkRunId"), "event_json is JSON: " + measures);
      // The metrics file is removed once sent, and the performance report is merged away.
      assertFalse(Files.exists(run.resolve("log/key-metrics.json")), "key metrics read once sent");
      assertFalse(Files.exists(run.resolve("performance-report.csv")), "report merged");
    }
    // the @Measured methods in source form: each call measured once
    String measures = String.valueOf(at(records(cliCloud, "POST", "/send_sdk_events").get(0), "body", "data", "event_json"));
    // Maps metric names to CLI methods; both bootstrap and bin session start count StartBinSession
    // calls.
    Map<String, String> rpcs = Map.of("start:bin:session", "StartBinSession", "connect:bin:session", "ConnectBinSession",
        "driver:init", "DriverInit", "automation:framework:start", "AutomationFrameworkStart", "automation:framework:stop",
        "AutomationFrameworkStop", "test:framework:event", "TestFrameworkEvent", "test:session:event", "TestSessionEvent",
        "cli:on:bootstrap", "StartBinSession", "cli:stop", "StopBinSession");
    for (Map.Entry<String, String> rpc : rpcs.entrySet()) {
      // Only CLI lines with bin_session_id count, which leaves out the seeded history line.
      long calls = cli(cliRun, rpc.getValue(), "request").stream().filter(r -> r.containsKey("bin_session_id")).count();
      // Each metric must appear exactly as many times as its call was made, and at least once.
      assertTrue(calls > 0 && count(measures, rpc.getKey()) == calls, rpc + " x" + calls);
    }
    // The pre:test metric must appear exactly once.
    assertEquals(count(measures, "pre:test"), 1, "the woven form is not measured again");
  }

  private static int count(String measures, String event) {
    // The -1 limit keeps trailing empty parts, so n occurrences give n + 1 parts even when the
    // last one ends the string.
    return measures.split("\"eventName\":\"sdk:" + event + "\"", -1).length - 1;
  }
}
