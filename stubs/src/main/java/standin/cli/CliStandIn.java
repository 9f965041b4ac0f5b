// Stands in for BrowserStack's CLI binary (`browserstack-cli sdk tcp`): prints id=, listen= and ready, then serves
// sdk.proto's SDK service over gRPC on 127.0.0.1. It reads the project's browserstack.yml (path_config) to know which
// products are on, computes every answer from what it was sent, and appends each request it receives as one JSON
// line to log/cli-requests.jsonl under its working directory.
package standin.cli;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.com.google.protobuf.Descriptors.EnumValueDescriptor;
import browserstack.shaded.com.google.protobuf.Descriptors.FieldDescriptor;
import browserstack.shaded.com.google.protobuf.Message;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import standin.AccessibilityScripts;
import standin.Shared;

public class CliStandIn extends SDKGrpc.SDKImplBase {
  static final Path LOG = Paths.get("log", "cli-requests.jsonl");

  /** What a bin session was started with: its config file, its browserstack.yml and the SDK's environment. */
  static final class Session {
    final String id;
    final Map<String, Object> yml;
    final Map<String, String> env;

    Session(String id, Map<String, Object> yml, Map<String, String> env) {
      this.id = id;
      this.yml = yml;
      this.env = env;
    }

    boolean on(String product) {
      return Shared.on(yml.get(product));
    }

    /** A setting as the SDK reads it: its environment (as sent), this process's environment, else the default. */
    String setting(String name, String fallback) {
      String v = env.getOrDefault(name, System.getenv(name));
      return v == null || v.isEmpty() ? fallback : v.replaceAll("/+$", "");
    }

    String buildHashedId() {
      return Shared.hash("build", id);
    }

    @SuppressWarnings("unchecked")
    List<Object> platforms() {
      Object p = yml.get("platforms");
      return p instanceof List ? (List<Object>) p : new ArrayList<>();
    }
  }

  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    if (args.length < 2 || !args[0].equals("sdk") || !args[1].equals("tcp")) {
      System.err.println("usage: browserstack-cli sdk tcp");
      System.exit(2);
    }
    Files.createDirectories(LOG.getParent());
    // The SDK reads only stdout up to "ready" and never stderr: everything else goes to a log file.
    PrintStream out = System.out;
    PrintStream logFile = new PrintStream(new FileOutputStream("log/cli-stand-in.log", true), true, "UTF-8");
    System.setErr(logFile);
    Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
        .addService(new CliStandIn()).build().start();
    out.println("id=" + UUID.randomUUID());
    out.println("listen=127.0.0.1:" + server.getPort());
    out.println("ready");
    out.flush();
    System.setOut(logFile);
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    server.awaitTermination();
  }

  // ---- the 10 RPCs

  @Override
  public void startBinSession(Sdk.StartBinSessionRequest req, StreamObserver<Sdk.StartBinSessionResponse> out) {
    log(req);
    Session s = new Session(req.getBinSessionId(), Shared.yaml(Paths.get(req.getPathConfig())), req.getEnvVarsMap());
    sessions.put(s.id, s);
    Sdk.StartBinSessionResponse.Builder b = Sdk.StartBinSessionResponse.newBuilder()
        .setBinSessionId(s.id)
        .setObservability(Sdk.Observability.newBuilder().setSuccess(s.on("testObservability")));
    if (s.on("accessibility")) {
      b.setAccessibility(Sdk.Accessibility.newBuilder().setSuccess(true));
    }
    reply(out, b.build());
  }

  @Override
  public void connectBinSession(Sdk.ConnectBinSessionRequest req, StreamObserver<Sdk.ConnectBinSessionResponse> out) {
    log(req);
    Session s = sessions.get(req.getBinSessionId());
    // The JWT and the build hashed id are made locally from the bin session id, and the JWT is
    // signed with that same id as its key. The real CLI gets its build and token from
    // BrowserStack's TestHub service.
    Map<String, Object> claims = new LinkedHashMap<>();
    claims.put("sub", s.id);
    claims.put("build_hashed_id", s.buildHashedId());
    claims.put("iat", Instant.now().getEpochSecond());
    String mode = String.valueOf(s.yml.getOrDefault("percyCaptureMode", "auto")).toLowerCase();
    Sdk.ConnectBinSessionResponse.Builder b = Sdk.ConnectBinSessionResponse.newBuilder()
        .setTesthub(Sdk.Testhub.newBuilder().setBuildHashedId(s.buildHashedId()).setJwt(Shared.jwt(claims, s.id)))
        .setObservability(Sdk.Observability.newBuilder().setSuccess(s.on("testObservability")))
        .setPercy(Sdk.Percy.newBuilder().setSuccess(s.on("percy")).setIsPercyAutoEnabled(s.on("percy") && !mode.equals("manual"))
            .setPercyBuildId(s.on("percy") ? Shared.hash("percy", s.id) : "").setPercyCaptureMode(mode));
    if (s.on("accessibility")) {
      b.setAccessibility(accessibility(s));
    }
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("hubUrl", s.setting("BROWSERSTACK_HUB_URL", "https://hub.browserstack.com/wd/hub"));
    config.put("platforms", s.platforms());
    config.put("accessibility", s.on("accessibility"));
    reply(out, b.setConfig(Shared.json(config)).build());
  }

  @Override
  public void stopBinSession(Sdk.StopBinSessionRequest req, StreamObserver<Sdk.StopBinSessionResponse> out) {
    log(req);
    Session s = sessions.get(req.getBinSessionId());
    String api = s.setting("BROWSERSTACK_API_URL", "https://api.browserstack.com");
    reply(out, Sdk.StopBinSessionResponse.newBuilder()
        .setAutomateBuildlink(api + "/automate/builds/" + s.buildHashedId()).setHashedId(s.buildHashedId()).build());
  }

  @Override
  public void testOrchestration(Sdk.TestOrchestrationRequest req, StreamObserver<Sdk.TestOrchestrationResponse> out) {
    // The test events of this run and of the runs before it, as this log holds them.
    List<Object> events = Shared.readLines(LOG).stream()
        .filter(r -> "TestFrameworkEvent".equals(r.get("method")))
        .map(r -> Shared.map(r.get("request")).get("event_json"))
        .collect(Collectors.toList());
    log(req);
    // The order only moves files that failed in earlier logged TestFrameworkEvent records to the
    // front, whichever orchestration strategy is named. Success only shows that a strategy string
    // was sent. The real CLI orders the files by the strategy that was asked for.
    List<String> ordered = Shared.failedFirst(req.getTestFilesList(), Shared.failedFiles(events));
    reply(out, Sdk.TestOrchestrationResponse.newBuilder()
        .setSuccess(!req.getOrchestrationStrategy().isEmpty()).addAllOrderedTestFiles(ordered).build());
  }

  @Override
  public void testFrameworkEvent(Sdk.TestFrameworkEventRequest req, StreamObserver<Sdk.TestFrameworkEventResponse> out) {
    log(req);
    reply(out, Sdk.TestFrameworkEventResponse.getDefaultInstance());
  }

  @Override
  public void testSessionEvent(Sdk.TestSessionEventRequest req, StreamObserver<Sdk.TestSessionEventResponse> out) {
    log(req);
    boolean linked = req.getAutomationSessionsList().stream().anyMatch(a -> !a.getFrameworkSessionId().isEmpty());
    reply(out, Sdk.TestSessionEventResponse.newBuilder().setSuccess(linked).build());
  }

  @Override
  public void logCreatedEvent(Sdk.LogCreatedEventRequest req, StreamObserver<Sdk.LogCreatedEventResponse> out) {
    log(req);
    reply(out, Sdk.LogCreatedEventResponse.getDefaultInstance());
  }

  private static final List<String> W3C_CAPS = Arrays.asList("browserName", "browserVersion", "platformName",
      "acceptInsecureCerts", "pageLoadStrategy", "proxy", "setWindowRect", "timeouts", "strictFileInteractability",
      "unhandledPromptBehavior");

  @Override
  public void driverInit(Sdk.DriverInitRequest req, StreamObserver<Sdk.DriverInitResponse> out) {
    log(req);
    Session s = sessions.get(req.getBinSessionId());
    Map<String, Object> caps = new LinkedHashMap<>(Shared.map(Shared.parse(req.getUserInputParams().toStringUtf8())));
    List<Object> platforms = s.platforms();
    if (req.getPlatformIndex() >= 0 && req.getPlatformIndex() < platforms.size()) {
      Shared.map(platforms.get(req.getPlatformIndex())).forEach((key, v) -> {
        // W3C capabilities stay on top; BrowserStack's own platform keys (os, osVersion, ...) go to bstack:options
        String k = W3C_CAPS.contains(key) || key.contains(":") ? key : "bstack:options";
        if (k.equals("bstack:options")) {
          v = Collections.singletonMap(key, v);
        }
        Object mine = caps.get(k);
        if (mine instanceof Map && v instanceof Map) {
          Map<String, Object> merged = new LinkedHashMap<>(Shared.map(mine));
          merged.putAll(Shared.map(v));
          caps.put(k, merged);
        } else {
          caps.put(k, v);
        }
      });
    }
    reply(out, Sdk.DriverInitResponse.newBuilder().setSuccess(true)
        .setCapabilities(ByteString.copyFromUtf8(Shared.json(caps)))
        .setHubUrl(s.setting("BROWSERSTACK_HUB_URL", "https://hub.browserstack.com/wd/hub")).build());
  }

  @Override
  public void automationFrameworkStart(Sdk.AutomationFrameworkStartRequest req,
      StreamObserver<Sdk.AutomationFrameworkStartResponse> out) {
    log(req);
    boolean ok = !req.getFrameworkSessionId().isEmpty() && !"null".equals(req.getFrameworkSessionId());
    reply(out, Sdk.AutomationFrameworkStartResponse.newBuilder().setSuccess(ok).build());
  }

  @Override
  public void automationFrameworkStop(Sdk.AutomationFrameworkStopRequest req,
      StreamObserver<Sdk.AutomationFrameworkStopResponse> out) {
    log(req);
    boolean ok = !req.getFrameworkSessionId().isEmpty() && !"null".equals(req.getFrameworkSessionId());
    reply(out, Sdk.AutomationFrameworkStopResponse.newBuilder().setSuccess(ok).build());
  }

  // ---- helpers

  private static Sdk.Accessibility accessibility(Session s) {
    String url = s.setting("BROWSERSTACK_ACCESSIBILITY_URL", "https://accessibility.browserstack.com");
    Sdk.Accessibility.AccessibilityOptions.Builder o = Sdk.Accessibility.AccessibilityOptions.newBuilder();
    for (Map<String, Object> script : AccessibilityScripts.scripts(url, s.yml.get("app") != null)) {
      o.addScripts(Sdk.Accessibility.AccessibilityOptions.AccessibilityScript.newBuilder()
          .setName((String) script.get("name")).setCommand((String) script.get("command")));
    }
    Sdk.Accessibility.AccessibilityOptions.CommandsToWrap.Builder wrap =
        Sdk.Accessibility.AccessibilityOptions.CommandsToWrap.newBuilder();
    for (Map<String, Object> c : AccessibilityScripts.commandsToWrap()) {
      wrap.addCommands(Sdk.Accessibility.AccessibilityOptions.AccessibilityCommand.newBuilder()
          .setName((String) c.get("name")).setLibrary((String) c.get("library")).setModule((String) c.get("module"))
          .setMethod((String) c.get("method")).setClass_((String) c.get("class")));
    }
    return Sdk.Accessibility.newBuilder().setSuccess(true).setOptions(o.setCommandsToWrap(wrap)).build();
  }

  private static <T extends Message> void reply(StreamObserver<T> out, T response) {
    log(response);
    out.onNext(response);
    out.onCompleted();
  }

  private static void log(Message req) {
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("time", Instant.now().toString());
    String type = req.getDescriptorForType().getName();
    line.put("method", type.replaceAll("(Request|Response)$", ""));
    line.put(type.endsWith("Response") ? "response" : "request", Shared.forRecord(toMap(req)));
    Shared.appendLine(LOG, line);
  }

  /** The message as JSON-ready maps (set fields only); bytes holding JSON are kept as that JSON. */
  static Map<String, Object> toMap(Message m) {
    Map<String, Object> out = new LinkedHashMap<>();
    m.getAllFields().forEach((f, v) -> {
      if (f.isMapField()) {
        Map<String, Object> entries = new LinkedHashMap<>();
        for (Object e : (List<?>) v) {
          Message entry = (Message) e;
          FieldDescriptor key = entry.getDescriptorForType().findFieldByName("key");
          FieldDescriptor value = entry.getDescriptorForType().findFieldByName("value");
          entries.put(String.valueOf(entry.getField(key)), value(entry.getField(value)));
        }
        out.put(f.getName(), entries);
      } else if (f.isRepeated()) {
        out.put(f.getName(), ((List<?>) v).stream().map(CliStandIn::value).collect(Collectors.toList()));
      } else {
        out.put(f.getName(), value(v));
      }
    });
    return out;
  }

  private static Object value(Object v) {
    if (v instanceof Message) {
      return toMap((Message) v);
    }
    if (v instanceof ByteString) {
      String text = ((ByteString) v).toString(StandardCharsets.UTF_8);
      Object json = Shared.parse(text);
      return json != null ? json : text;
    }
    return v instanceof EnumValueDescriptor ? v.toString() : v;
  }
}
