// Stands in for BrowserStack's cloud services the SDK calls over HTTP, all on one
// server at http://127.0.0.1:<port>: the Automate hub (/wd/hub, see Hub), the Automate REST API, the SDK funnel
// events, the TestHub collector (build start, event batches), test orchestration, EDS (/send_sdk_events), the
// accessibility results API and the local Percy server. It records every request (also one JSON line each in the
// records file) and answers from what it has received.
package standin.cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.AccessibilityScripts;
import standin.Shared;

public final class CloudStandIn {
  private static final String COLLECTOR = "https://collector-observability.browserstack.com/";
  private static final Pattern REST_SESSION = Pattern.compile("^/automate/sessions/([^/]+)\\.json$");
  private static final Pattern SPLIT_RESULT = Pattern.compile("^/testorchestration/api/v1/split-tests/([^/]+)/(result|timeout)$");

  /** An HTTP answer: status and body bytes. */
  static final class Reply {
    final int status;
    final byte[] bytes;

    Reply(int status, byte[] bytes) {
      this.status = status;
      this.bytes = bytes;
    }

    static Reply json(int status, Object body) {
      return new Reply(status, Shared.json(body).getBytes(StandardCharsets.UTF_8));
    }
  }

  private final HttpServer server;
  private final ExecutorService threads = Executors.newCachedThreadPool();
  private final Path recordsFile;
  private final List<Map<String, Object>> history;
  private final List<Map<String, Object>> records = Collections.synchronizedList(new ArrayList<>());
  private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
  private final Map<String, List<String>> splits = new ConcurrentHashMap<>();
  final List<Map<String, Object>> scans = Collections.synchronizedList(new ArrayList<>());
  private final List<Map<String, Object>> snapshots = Collections.synchronizedList(new ArrayList<>());
  private final AtomicInteger counter = new AtomicInteger();
  private final String secret = UUID.randomUUID().toString();
  private final Hub hub = new Hub(this);

  private CloudStandIn(int port, Path recordsFile) throws IOException {
    this.recordsFile = recordsFile;
    this.history = Shared.readLines(recordsFile);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(threads); // concurrent: the page's saveResults POST arrives while the hub runs its script
    server.start();
  }

  public static CloudStandIn start(int port, Path recordsFile) throws IOException {
    return new CloudStandIn(port, recordsFile);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: CloudStandIn <port> <records-file>");
      System.exit(2);
    }
    CloudStandIn cloud = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
    System.out.println("listening on http://127.0.0.1:" + cloud.port());
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** What it received so far: method, path, query, headers of interest and the parsed JSON body of each request. */
  public List<Map<String, Object>> records() {
    synchronized (records) {
      return new ArrayList<>(records);
    }
  }

  public void stop() {
    server.stop(0);
    threads.shutdownNow();
    hub.stop();
  }

  Map<String, Object> session(String id) {
    return sessions.computeIfAbsent(id, k -> {
      Map<String, Object> s = Collections.synchronizedMap(new LinkedHashMap<>());
      s.put("hashed_id", k);
      return s;
    });
  }

  Collection<Map<String, Object>> sessions() {
    return sessions.values();
  }

  @SuppressWarnings("unchecked")
  static List<Object> list(Map<String, Object> map, String key) {
    return (List<Object>) map.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
      byte[] raw = ex.getRequestBody().readAllBytes();
      Object body = Shared.parse(new String(raw, StandardCharsets.UTF_8));
      record(method, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
      Headers h = ex.getResponseHeaders();
      h.add("Access-Control-Allow-Origin", "*");
      if (method.equals("OPTIONS")) {
        h.add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        h.add("Access-Control-Allow-Headers", "Content-Type, Authorization");
        h.add("Access-Control-Allow-Private-Network", "true");
        reply = new Reply(204, new byte[0]);
      } else {
        reply = path.startsWith("/wd/hub/")
          ? hub.handle(method, path.substring("/wd/hub".length()), raw, body)
            : route(method, path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Authorization"), body);
      }
    } catch (Exception e) {
      reply = Reply.json(500, Map.of("error", String.valueOf(e)));
    }
    try (OutputStream out = ex.getResponseBody()) {
      ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
      ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
      out.write(reply.bytes);
    } finally {
      ex.close();
    }
  }

  private Reply route(String method, String path, Map<String, String> query, String auth, Object body) {
    Map<String, Object> in = Shared.map(body);
    Matcher m = REST_SESSION.matcher(path);
    boolean needsAuth = m.matches() || path.equals("/api/v2/builds") || path.equals("/api/v1/batch")
        || path.equals("/testorchestration/api/v1/split-tests") || path.matches("/api/v1/automate/results(Summary)?");
    // Any non-blank Authorization header passes here and the credentials are never checked,
    // whereas BrowserStack's APIs answer 401 to wrong credentials.
    if (needsAuth && (auth == null || auth.isBlank())) {
      return Reply.json(401, Map.of("error", "Unauthorized: no Authorization header"));
    }
    // Only PUT is served on a session path, so a GET for session details falls through to the 404
    // default below, while the Automate REST API answers a GET on this path with the session.
    if (m.matches() && method.equals("PUT")) {
      return restSession(m.group(1), in);
    }
    m = SPLIT_RESULT.matcher(path);
    if (m.matches() && method.equals("GET")) {
      List<String> tests = splits.get(m.group(1));
      return tests == null ? Reply.json(404, Map.of("error", "unknown split " + m.group(1)))
          : Reply.json(200, Map.of("tests", tests.stream().map(t -> Map.of("filePath", t)).collect(Collectors.toList())));
    }
    switch (method + " " + path) {
      case "POST /sdk/v1/event":
        return in.get("event_type") == null ? Reply.json(400, Map.of("error", "event_type missing"))
            : Reply.json(200, Map.of("success", true, "event_type", in.get("event_type")));
      case "POST /send_sdk_events":
        return Reply.json(200, Map.of("success", true, "event_type", String.valueOf(in.get("event_type"))));
      case "POST /api/v2/builds":
        return buildStart(in, auth);
      case "POST /api/v1/batch":
        return body instanceof List ? Reply.json(200, Map.of("success", true, "received", ((List<?>) body).size()))
            : Reply.json(400, Map.of("error", "a batch is a JSON array of events"));
      case "POST /testorchestration/api/v1/split-tests":
        return splitTests(in);
      case "POST /api/v1/automate/save":
        scans.add(in);
        return Reply.json(200, Map.of("saved", true, "issueCount", issues(List.of(in)).size(), "scans", scans.size()));
      case "GET /api/v1/automate/results":
      case "GET /api/v1/automate/resultsSummary":
        return accessibilityResults(path.endsWith("Summary"), query.getOrDefault("session_id", ""));
      case "GET /percy/healthcheck":
        // This stub returns only success, while the Percy CLI's healthcheck also reports its
        // config and build.
        return Reply.json(200, Map.of("success", true));
      case "POST /percy/automateScreenshot":
        return percyScreenshot(in);
      default:
        return Reply.json(404, Map.of("error", "no such endpoint: " + method + " " + path));
    }
  }

  private Reply restSession(String id, Map<String, Object> in) {
    Map<String, Object> s = session(id);
    if (in.containsKey("name")) {
      s.put("name", in.get("name"));
    }
    if (in.containsKey("status")) {
      s.put("status", in.get("status"));
      s.put("reason", in.get("reason"));
    }
    // The reply carries just these seven keys, while the Automate REST API's automation_session
    // also reports fields such as browser, os and duration.
    Map<String, Object> view = new LinkedHashMap<>();
    for (String key : new String[] {"hashed_id", "name", "status", "reason", "annotations", "created_at", "ended_at"}) {
      view.put(key, s.get(key));
    }
    return Reply.json(200, Map.of("automation_session", view));
  }

  private Reply buildStart(Map<String, Object> in, String auth) {
    String id = Shared.hash("build", String.valueOf(in.get("name")), String.valueOf(in.get("started_at")),
        String.valueOf(counter.incrementAndGet()));
    Map<String, Object> claims = new LinkedHashMap<>();
    claims.put("build_hashed_id", id);
    claims.put("user", user(auth));
    claims.put("project_name", in.get("project_name"));
    claims.put("name", in.get("name"));
    claims.put("iat", Instant.now().getEpochSecond());
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("build_hashed_id", id);
    out.put("jwt", Shared.jwt(claims, secret));
    Map<String, Object> products = Shared.map(in.get("product_map"));
    out.put("observability", Map.of("success", Shared.on(products.get("observability"))));
    if (Shared.on(products.get("accessibility"))) {
      String url = System.getenv().getOrDefault("BROWSERSTACK_ACCESSIBILITY_URL", "http://127.0.0.1:" + port());
      out.put("accessibility", Map.of("success", true, "options", Map.of(
          "scripts", AccessibilityScripts.scripts(url.replaceAll("/+$", ""), Shared.on(products.get("app_automate"))),
          "commandsToWrap", Map.of("commands", AccessibilityScripts.commandsToWrap()))));
    }
    return Reply.json(200, out);
  }

  /** Orders the sent test files, those whose tests failed in the event batches received (now or before) first. */
  private Reply splitTests(Map<String, Object> in) {
    List<String> files = new ArrayList<>();
    if (in.get("tests") instanceof List) {
      ((List<?>) in.get("tests")).forEach(t -> files.add(String.valueOf(Shared.map(t).get("filePath"))));
    }
    List<Object> events = new ArrayList<>();
    List<Map<String, Object>> all = new ArrayList<>(history);
    all.addAll(records());
    all.stream().filter(r -> "/api/v1/batch".equals(r.get("path")) && r.get("body") instanceof List)
        .forEach(r -> events.addAll((List<?>) r.get("body")));
    List<String> ordered = Shared.failedFirst(files, Shared.failedFiles(events));
    int node = ((Number) in.getOrDefault("nodeIndex", 0)).intValue();
    int nodes = Math.max(1, ((Number) in.getOrDefault("totalNodes", 1)).intValue());
    List<String> mine = new ArrayList<>();
    for (int i = node; i < ordered.size(); i += nodes) {
      mine.add(ordered.get(i));
    }
    String id = Shared.hash("split", String.valueOf(counter.incrementAndGet()), secret);
    splits.put(id, mine);
    String base = COLLECTOR + "testorchestration/api/v1/split-tests/" + id;
    return Reply.json(200, Map.of("timeout", 30, "timeoutInterval", 1, "resultUrl", base + "/result", "timeoutUrl", base + "/timeout"));
  }

  private Reply accessibilityResults(boolean summary, String sessionId) {
    List<Map<String, Object>> saved;
    synchronized (scans) {
      saved = scans.stream().filter(s -> sessionId.isEmpty() || sessionId.equals(s.get("sessionId"))
          || sessionId.equals(s.get("thTestRunUuid"))).collect(Collectors.toList());
    }
    saved = saved.subList(Math.max(0, saved.size() - 1), saved.size()); // the latest: the session's current page
    if (saved.isEmpty()) {
      return Reply.json(200, Map.of("status", "pending"));
    }
    List<Map<String, Object>> issues = issues(saved);
    return Reply.json(200, summary ? Map.of("status", "done", "summary", AccessibilityScripts.summary(issues, saved.size()))
        : Map.of("status", "done", "issues", issues));
  }

  private static List<Map<String, Object>> issues(List<Map<String, Object>> scans) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> s : scans) {
      if (s.get("issues") instanceof List) {
        ((List<?>) s.get("issues")).forEach(i -> out.add(Shared.map(i)));
      }
    }
    return out;
  }

  private Reply percyScreenshot(Map<String, Object> in) {
    byte[] png;
    try {
      png = Base64.getDecoder().decode(String.valueOf(in.get("screenshot")));
    } catch (IllegalArgumentException e) {
      return Reply.json(400, Map.of("success", false, "error", "screenshot is not base64"));
    }
    if (in.get("snapshotName") == null || png.length == 0) {
      return Reply.json(400, Map.of("success", false, "error", "snapshotName and screenshot are required"));
    }
    boolean isPng = png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
    Map<String, Object> snapshot = new LinkedHashMap<>();
    snapshot.put("name", in.get("snapshotName"));
    snapshot.put("sessionId", in.get("sessionId"));
    snapshot.put("bytes", png.length);
    snapshot.put("png", isPng);
    snapshots.add(snapshot);
    return Reply.json(200, Map.of("success", true, "snapshot", snapshot, "snapshotCount", snapshots.size()));
  }

  private void record(String method, String path, String query, Headers headers, Object body) {
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("time", Instant.now().toString());
    r.put("method", method);
    r.put("path", path);
    r.put("query", query);
    Map<String, Object> h = new LinkedHashMap<>();
    h.put("content-type", headers.getFirst("Content-Type"));
    String auth = headers.getFirst("Authorization");
    h.put("authorization", auth == null ? null : auth.startsWith("Basic ") ? "Basic user=" + user(auth) : auth.split(" ")[0]);
    r.put("headers", h);
    r.put("body", Shared.forRecord(body));
    records.add(r);
    Shared.appendLine(recordsFile, r);
  }

  private static String user(String auth) {
    if (auth == null || !auth.startsWith("Basic ")) {
      return null;
    }
    try {
      return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return out;
  }
}
