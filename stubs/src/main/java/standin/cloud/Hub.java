// Stands in for the BrowserStack Automate hub (`{HUB_URL}` = .../wd/hub): forwards the WebDriver protocol to a local
// ChromeDriver driving headless Chromium, and answers `browserstack_executor:` scripts (setSessionName,
// setSessionStatus, annotate) itself, recording them on the session that the Automate REST API then reports. An app
// session's accessibility scan (action scan) runs the in-page checks in Chromium, which stands in for the device.
package standin.cloud;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.AccessibilityScripts;
import standin.Shared;

final class Hub {
  private static final String CHROMEDRIVER = "/usr/bin/chromedriver";
  private static final String CHROMIUM = "/usr/bin/chromium";
  private static final String EXECUTOR = "browserstack_executor:";
  private static final Pattern EXECUTE = Pattern.compile("^/session/([^/]+)/execute/(sync|async)$");
  private static final Pattern SESSION = Pattern.compile("^/session/([^/]+)$");
  // W3C capabilities ChromeDriver accepts as they are; vendor ones (bstack:options, platform names...) stay here.
  private static final Set<String> W3C = Set.of("acceptInsecureCerts", "pageLoadStrategy", "proxy", "setWindowRect",
      "timeouts", "strictFileInteractability", "unhandledPromptBehavior");

  private final CloudStandIn cloud;
  private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private Process chromedriver;
  private int driverPort;

  Hub(CloudStandIn cloud) {
    this.cloud = cloud;
  }

  CloudStandIn.Reply handle(String method, String path, byte[] raw, Object body) throws Exception {
    if (method.equals("POST") && path.equals("/session")) {
      return newSession(body);
    }
    Matcher m = EXECUTE.matcher(path);
    Object script = Shared.map(body).get("script");
    if (method.equals("POST") && m.matches() && script instanceof String && ((String) script).trim().startsWith(EXECUTOR)) {
      return executor(m.group(1), ((String) script).trim().substring(EXECUTOR.length()));
    }
    CloudStandIn.Reply reply = forward(method, path, raw);
    m = SESSION.matcher(path);
    if (method.equals("DELETE") && m.matches()) {
      Map<String, Object> s = cloud.session(m.group(1));
      s.put("ended_at", Instant.now().toString());
      deleteProfile(s);
    }
    return reply;
  }

  private CloudStandIn.Reply newSession(Object body) throws Exception {
    Map<String, Object> caps = Shared.map(Shared.map(body).get("capabilities"));
    Map<String, Object> requested = new LinkedHashMap<>(Shared.map(caps.get("alwaysMatch")));
    if (caps.get("firstMatch") instanceof List && !((List<?>) caps.get("firstMatch")).isEmpty()) {
      requested.putAll(Shared.map(((List<?>) caps.get("firstMatch")).get(0)));
    }
    Map<String, Object> chrome = new LinkedHashMap<>();
    requested.forEach((k, v) -> {
      if (W3C.contains(k) || k.startsWith("goog:")) {
        chrome.put(k, v);
      }
    });
    // The browser is always headless Chromium, whatever was requested, and vendor options such as
    // bstack:options reach only the session record; BrowserStack's hub starts the requested
    // browser and platform instead.
    chrome.put("browserName", "chrome");
    Path profile = Files.createTempDirectory("standin-chromium-");
    Map<String, Object> options = new LinkedHashMap<>(Shared.map(chrome.get("goog:chromeOptions")));
    List<Object> args = new ArrayList<>();
    // Pages reach this machine's services as cloud pages reach BrowserStack's: no local-network blocking.
    String disabled = "--disable-features=LocalNetworkAccessChecks";
    if (options.get("args") instanceof List) {
      for (Object a : (List<?>) options.get("args")) {
        String arg = String.valueOf(a);
        if (arg.startsWith("--disable-features=")) {
          disabled += "," + arg.substring("--disable-features=".length());
        } else if (!arg.matches("--(headless|user-data-dir|no-sandbox).*")) {
          args.add(arg);
        }
      }
    }
    args.addAll(List.of("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
        "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
        disabled, "--user-data-dir=" + profile));
    options.put("args", args);
    options.put("binary", CHROMIUM);
    chrome.put("goog:chromeOptions", options);
    Map<String, Object> w3c = Map.of("capabilities", Map.of("alwaysMatch", chrome, "firstMatch", List.of(Map.of())));
    CloudStandIn.Reply reply = forward("POST", "/session", Shared.json(w3c).getBytes(StandardCharsets.UTF_8));
    Object id = Shared.map(Shared.map(Shared.parse(new String(reply.bytes, StandardCharsets.UTF_8))).get("value")).get("sessionId");
    if (id == null) {
      deleteDir(profile);
    } else {
      Map<String, Object> s = cloud.session(id.toString());
      s.put("capabilities", Shared.forRecord(requested));
      s.put("profile", profile.toString());
      s.put("created_at", Instant.now().toString());
    }
    return reply;
  }

  /** browserstack_executor: {"action": .., "arguments": {..}} handled here and recorded on the session. */
  private CloudStandIn.Reply executor(String sessionId, String command) throws Exception {
    Map<String, Object> cmd = Shared.map(Shared.parse(command));
    Map<String, Object> args = Shared.map(cmd.get("arguments"));
    String action = String.valueOf(cmd.get("action"));
    if (action.equals("scan")) {
      return appScan(sessionId, args);
    }
    Map<String, Object> s = cloud.session(sessionId);
    synchronized (s) {
      switch (action) {
        case "setSessionName":
          s.put("name", args.get("name"));
          break;
        case "setSessionStatus":
          if (!"passed".equals(args.get("status")) && !"failed".equals(args.get("status"))) {
            return error("invalid argument", "setSessionStatus needs status passed or failed, got " + args.get("status"));
          }
          s.put("status", args.get("status"));
          s.put("reason", args.get("reason"));
          break;
        case "annotate":
          CloudStandIn.list(s, "annotations").add(Map.of("data", String.valueOf(args.get("data")),
              "level", String.valueOf(args.getOrDefault("level", "info")), "time", Instant.now().toString()));
          break;
        // Any action other than these three and scan gets a 400 here, though BrowserStack's hub
        // also accepts others such as getSessionDetails.
        default:
          return error("invalid argument", "unknown browserstack_executor action " + action);
      }
      CloudStandIn.list(s, "executor").add(Map.of("action", action, "arguments", args));
    }
    Map<String, Object> none = new LinkedHashMap<>();
    none.put("value", null);
    return CloudStandIn.Reply.json(200, none);
  }

  /** Scans the page for the session's accessibility results; answers the scan as a JSON string. */
  private CloudStandIn.Reply appScan(String sessionId, Map<String, Object> params) throws Exception {
    CloudStandIn.Reply reply = forward("POST", "/session/" + sessionId + "/execute/async",
        Shared.json(Map.of("script", AccessibilityScripts.SCAN, "args", List.of(params))).getBytes(StandardCharsets.UTF_8));
    if (reply.status != 200) {
      return reply;
    }
    Map<String, Object> scan = Shared.map(Shared.map(Shared.parse(new String(reply.bytes, StandardCharsets.UTF_8))).get("value"));
    scan.put("sessionId", sessionId);
    cloud.scans.add(scan);
    return CloudStandIn.Reply.json(200, Map.of("value", Shared.json(scan)));
  }

  private static CloudStandIn.Reply error(String error, String message) {
    return CloudStandIn.Reply.json(400, Map.of("value", Map.of("error", error, "message", message, "stacktrace", "")));
  }

  private CloudStandIn.Reply forward(String method, String path, byte[] raw) throws Exception {
    int port = ensureDriver();
    HttpRequest.BodyPublisher body = raw.length == 0 && !method.equals("POST")
        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(raw.length == 0 ? "{}".getBytes() : raw);
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
        .header("Content-Type", "application/json; charset=utf-8").method(method, body).build();
    HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
    return new CloudStandIn.Reply(response.statusCode(), response.body());
  }

  /** The port of the ChromeDriver this hub started (started on first use, once). */
  private synchronized int ensureDriver() throws Exception {
    if (chromedriver != null && chromedriver.isAlive()) {
      return driverPort;
    }
    try (ServerSocket s = new ServerSocket(0)) {
      driverPort = s.getLocalPort();
    }
    chromedriver = new ProcessBuilder(CHROMEDRIVER, "--port=" + driverPort)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    HttpRequest status = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + driverPort + "/status")).build();
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      try {
        if (http.send(status, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
          return driverPort;
        }
      } catch (IOException notYet) {
        // ChromeDriver is still starting
      }
    }
    throw new IOException("ChromeDriver did not start on port " + driverPort);
  }

  synchronized void stop() {
    if (chromedriver != null) {
      chromedriver.descendants().forEach(ProcessHandle::destroy);
      chromedriver.destroy();
    }
    cloud.sessions().forEach(this::deleteProfile);
  }

  private void deleteProfile(Map<String, Object> session) {
    Object profile = session.remove("profile");
    if (profile != null) {
      deleteDir(Path.of(profile.toString()));
    }
  }

  private static void deleteDir(Path dir) {
    try (Stream<Path> files = Files.walk(dir)) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException ignored) {
      // already gone
    }
  }
}
