/*
 * Runs a helper CLI binary and keeps the gRPC connection the test SDK uses to talk to it, as a
 * lazily created singleton. A main process spawns the binary, reads its session id and listen
 * address from stdout, opens a channel and starts a bin session. A process that already finds a
 * session id under BROWSERSTACK_CLI_BIN_SESSION_ID instead opens a channel to the shared address
 * and connects to that session. Connecting loads feature modules chosen by the response and
 * configures each with the session id, platform index, stub and parsed config. Stopping ends the
 * session from the main process, resets modules, shuts the channel and destroys the process.
 */
package com.browserstack.v2;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.testOps.Config;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.TestNgFramework;
import com.browserstack.v2.module.AIModule;
import com.browserstack.v2.module.AccessibilityModule;
import com.browserstack.v2.module.BaseModule;
import com.browserstack.v2.module.ObservabilityModule;
import com.browserstack.v2.module.PercyModule;
import com.browserstack.v2.module.TestHubModule;
import com.browserstack.v2.module.WebdriverModule;
import com.browserstack.v2.utils.CustomTagManager;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.browserstack.config.BrowserStackConfig.getPropertiesFromCLI;
import static com.browserstack.config.Constants.CLI_SUPPORTED_FRAMEWORKS;
import static com.browserstack.config.Constants.FRAMEWORKS_WITH_THREAD;
import static com.browserstack.config.Constants.JAVAAGENT_VERSION;
import static com.browserstack.utils.UtilityMethods.getPlatformIndex;
import static com.browserstack.utils.UtilityMethods.getPropertyfromEnvOrSystem;
import static com.browserstack.utils.UtilityMethods.getStackTraceAsString;
import static com.browserstack.v2.framework.utils.FrameworkUtils.setO11yRelatedSettings;

@SuppressWarnings({"squid:S106", "squid:java:S3457", "squid:S1192"})
public class SdkCLI {
  // Turns the running platform index into an int, falling back to -1 on an empty string; a
  // negative index later makes loadBinResponse skip module configuration. The webdriver module is
  // registered here for non-Playwright runs, while every other module is added only after a bin
  // session connects.
  private SdkCLI() {
    String platformIndexValue = String.valueOf(UtilityMethods.getRunningPlatformIndex());
    this.platformIndex = platformIndexValue != null && !platformIndexValue.isEmpty() ? Integer.parseInt(platformIndexValue) : -1;

    if (!UtilityMethods.isPlaywright()) {
      modules.put(WebdriverModule.MODULE_NAME, new WebdriverModule());
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(SdkCLI.class);
  // Resolved once at class load, so every spawn in this JVM runs the same binary path.
  private static final String cliPath = SdkCliUtils.setupCliPath();
  private static final String cliEnv = getPropertyfromEnvOrSystem("BROWSERSTACK_CLI_ENV");
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
  // Used as both a system property and an environment key; finding a value here at bootstrap is
  // what makes a process connect as a child rather than spawn the binary.
  public static final String BROWSERSTACK_CLI_BIN_SESSION_ID = "BROWSERSTACK_CLI_BIN_SESSION_ID";
  public static final String BROWSERSTACK_CLI_BIN_LISTEN_ADDR = "BROWSERSTACK_CLI_BIN_LISTEN_ADDR";
  public static final String KEY_MESSAGE_ID = "id";
  public static final String KEY_MESSAGE_LISTEN = "listen";
  public static final String KEY_MESSAGE_READY = "ready";
  public static final String KEY_LANGUAGE = "java";
  // Set by loadBinResponse when the Percy section reports success, so it stays null otherwise.
  public static PercyModule percy = null;
  public static AIModule ai = null;
  // Filled by doStopBinSession from the stop response, so it is null until a main process has
  // stopped its session.
  public static String automataBuildLink = null;
  public static String o11yBuildLink = null;
  // Overwritten from the config on each connect; true until then.
  public static Boolean isBrowserstackAutomateSession = true;
  public static String automataHashedId = null;

  // Set at the start of bootstrap, even when the framework check then disables the CLI.
  public static boolean enabled = false;

  private final Map<String, String> configParams = new HashMap<>();
  private Process cliProcess;
  private ManagedChannel channel;
  public SDKGrpc.SDKBlockingStub service;
  private String binSessionId;
  private String listenAddress;
  private Map<String, Object> config;
  // Set only after startBinSession returns; isRunning and doStop use it to tell the owning process
  // from a connected child.
  private boolean mainConnected;
  private boolean childConnected;
  private final Map<String, BaseModule> modules = new HashMap<>();
  private final int platformIndex;
  // Volatile so the double-checked locking in getInstance never publishes a partly built instance.
  private static volatile SdkCLI instance = null;
  private TestFramework testFramework;
  private AutomationFramework automationFramework;

  public String getBinSessionId() {
    return binSessionId;
  }

  public BaseModule getModule(String moduleName) {
    return modules.getOrDefault(moduleName, null);
  }

  // The second null check inside the lock stops two racing threads from each building an instance.
  public static SdkCLI getInstance() {
    if (instance == null) {
      synchronized (SdkCLI.class) {
        if (instance == null) {
          instance = new SdkCLI();
        }
      }
    }
    return instance;
  }

  @Measured(event = Events.SDK_CLI_ON_BOOTSTRAP, stage = Stage.SINGLE)
  public static void bootstrap() {
    doBootstrap();
  }

  // A main process counts as running only while its own binary is alive and the channel is open; a
  // child never spawned the binary, so only its channel is checked.
  public boolean isRunning() {
    if (mainConnected
            && cliProcess != null && cliProcess.isAlive()
            && channel != null && !channel.isShutdown()) {
      return true;
    }
    else if (childConnected && channel != null && !channel.isShutdown()) {
      return true;
    }
    return false;
  }

  public Boolean getIsBrowserstackAutomateSession() {
    return isBrowserstackAutomateSession;
  }

  @Measured(event = Events.SDK_CLI_ON_CONNECT, stage = Stage.SINGLE)
  private void startChild(String binSessionId) throws IOException {
    connectChild(binSessionId);
  }

  @Measured(event = Events.SDK_CLI_START, stage = Stage.SINGLE)
  public CompletableFuture<Void> start() throws IOException {
    return spawnCli(this);
  }

  public Map<String, BaseModule> getModules() {
    return modules;
  }

  private void loadCliParams(Map<String, String> params) {
    this.configParams.putAll(params);
    // check if the required configs are passed to be able to start a session.
    if (configParams.containsKey(KEY_MESSAGE_ID)
        && configParams.containsKey(KEY_MESSAGE_LISTEN)) {
      this.binSessionId = configParams.get(KEY_MESSAGE_ID);
      // Published as system properties so later lookups in this JVM, such as the child connect for
      // threaded frameworks, find the session.
      System.setProperty(BROWSERSTACK_CLI_BIN_SESSION_ID, this.binSessionId);
      this.listenAddress = configParams.get(KEY_MESSAGE_LISTEN);
      System.setProperty(BROWSERSTACK_CLI_BIN_LISTEN_ADDR, this.listenAddress);
      createChannel();
      logger.info(
          "loadCLIParams: start binSessionId={} listenAddress={}",
          this.binSessionId,
          this.listenAddress);
    } else {
      logger.debug("loadCLIParams: start invalid config={} result={}", configParams, params);
    }
  }

  // The address is taken from the field, then the system property, then the environment, in that
  // order. The channel uses plaintext credentials, and the blocking stub makes each RPC wait for
  // its reply.
  private void createChannel() {
    if("development".equals(cliEnv)) {
      listenAddress ="127.0.0.1:5400";
    }

    String addr = this.listenAddress;
    if (addr == null || addr.isEmpty()) {
      addr =
          System.getProperty(BROWSERSTACK_CLI_BIN_LISTEN_ADDR);
    }
    if (addr == null || addr.isEmpty()) {
      addr =
              System.getenv(BROWSERSTACK_CLI_BIN_LISTEN_ADDR);
    }

    this.channel =
        Grpc.newChannelBuilder(addr, InsecureChannelCredentials.create()).build();

    this.service = SDKGrpc.newBlockingStub(this.channel);
  }

  // Precondition for the start, connect and stop RPCs: a session id and a stub must both exist.
  public void ensureBinSession() throws IOException {
    if (this.binSessionId == null || this.service == null) {
      throw new IOException("invalid bin session");
    }
  }

  @Measured(event = Events.SDK_START_BIN_SESSION, stage = Stage.SINGLE)
  public void startBinSession() throws IOException {
    doStartBinSession(this);
  }

  @Measured(event = Events.SDK_CONNECT_BIN_SESSION, stage = Stage.SINGLE)
  private void connectBinSession() throws IOException {
    doConnectBinSession(this);
  }

  // Returns the server's ordering only on success and null otherwise, so callers must tell null
  // apart from an empty list.
  public List<String> testOrchestrationSession(List<String> sourceFiles, String strategy) {
    Sdk.TestOrchestrationRequest.Builder request = Sdk.TestOrchestrationRequest.newBuilder()
            .setBinSessionId(binSessionId).setOrchestrationStrategy(strategy).addAllTestFiles(sourceFiles);

    Sdk.TestOrchestrationResponse response = service.testOrchestration(request.build());
    logger.debug("test-orchestration-session={}", response);

    return response.getSuccess() ? response.getOrderedTestFilesList() : null;
  }

  @Measured(event = Events.SDK_STOP_BIN_SESSION, stage = Stage.SINGLE)
  private void stopBinSession() throws IOException {
    doStopBinSession(this);
  }

  @Measured(event = Events.SDK_CLI_STOP, stage = Stage.SINGLE)
  public void stop() {
    doStop(this);
  }

  // Returns early once a test framework exists, so repeated calls keep the first instance. It
  // reads the current binSessionId, so it should run after a session is established.
  public void setupTestFramework(){
    if(this.testFramework!=null){
      logger.debug("setupTestFramework: Skipping setting up test framework, setup already done");
      return;
    }

    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    String frameworkName = browserStackConfig.getFramework();
    String frameworkVersion = (String) browserStackConfig.getFrameworkVersionMap().get(frameworkName);
    Map<String, String> frameworkVersionMap = new HashMap<>();
    logger.debug("Setting up {} framework", frameworkName);
    switch (frameworkName.toLowerCase()) {
      case "testng": {
        frameworkName="TestNG";
        frameworkVersionMap.put(frameworkName, frameworkVersion);
        this.testFramework=new TestNgFramework(new ArrayList<>(Collections.singletonList(frameworkName)), frameworkVersionMap, binSessionId);
        break;
      }
    }
    frameworkName="TestNG";
    frameworkVersionMap.put(frameworkName, frameworkVersion);
    this.testFramework=new TestNgFramework(new ArrayList<>(Collections.singletonList(frameworkName)), frameworkVersionMap, binSessionId);
  }

  // hubUrl comes from the parsed config that loadBinResponse stores only when the platform index
  // is non-negative; otherwise null is passed.
  public void setupAutomationFramework() {
    if (this.automationFramework != null) {
      logger.debug("setupTestFramework: Skipping setting up automation framework, setup already done");
      return;
    }

    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    String frameworkName = "selenium";
    logger.debug("Setting up selenium framework");
    Object hubUrl = this.config == null ? null : this.config.get("hubUrl");
    this.automationFramework=new SeleniumFramework(frameworkName, browserStackConfig.getSeleniumVersion(), getPlatformIndex(),hubUrl == null ? null : hubUrl.toString());
  }

  public AutomationFramework getAutomationFramework(){
    return this.automationFramework;
  }

  // A registered module still reports not loaded after stop, because the check also needs
  // isRunning.
  public boolean isModuleLoaded(Class<?> module) {
    boolean loaded = modules.values().stream().anyMatch(module::isInstance);

    return loaded && isRunning();
  }

  public TestFramework getTestFramework() {return testFramework;};

  @Override
  public String toString() {
    return new StringBuilder("SdkCLI{")
            .append("process=")
            .append(cliProcess != null && cliProcess.isAlive())
            .append(", channel=")
            .append(channel != null && !channel.isShutdown())
            .append(", platformIndex=")
            .append(platformIndex)
            .append(", isMainConnected=")
            .append(mainConnected)
            .append(", isChildConnected=")
            .append(childConnected)
            .append(", isRunning=")
            .append(isRunning())
            .append('}')
            .toString();
  }

  // The CLI is used only for frameworks in CLI_SUPPORTED_FRAMEWORKS and outside turbo-scale
  // sessions. With no session id in the environment or system properties this process becomes the
  // main one; otherwise it joins as a child. Any failure is logged and followed by stop, which
  // does nothing if nothing is running.
  private static void doBootstrap() {
    SdkCLI.enabled = true;
    SdkCLI sdkCLI = SdkCLI.getInstance();
    BrowserStackConfig bc = BrowserStackConfig.getInstance();
    boolean isEnabled =
        Arrays.asList(CLI_SUPPORTED_FRAMEWORKS).contains(bc.getFramework())
                && !bc.isTurboScaleSession();
    if (!isEnabled) {
      logger.info("Disabling Cli for framework={}", BrowserStackConfig.getInstance().getFramework());
      return;
    }
    try {
      String binSessionId = getPropertyfromEnvOrSystem(BROWSERSTACK_CLI_BIN_SESSION_ID);
      if (binSessionId == null || binSessionId.isEmpty()) {
        try {
          startMain();
        } catch (IOException | InterruptedException | ExecutionException ex) {
          logger.error("startMain: failed to start main-process={}", getStackTraceAsString(ex));
          // Rethrown so the outer handler also logs it and calls stop to tear down a half-started
          // binary.
          throw ex;
        }
        return;
      }
      sdkCLI.startChild(binSessionId);
    } catch (IOException | InterruptedException | ExecutionException ex) {
      logger.error("bootstrap: failed to bootstrap={}", getStackTraceAsString(ex));
      sdkCLI.stop();
    }
  }

  private static void startMain() throws IOException, ExecutionException, InterruptedException {
    SdkCLI sdkCLI = SdkCLI.getInstance();
    logger.debug("startMain: main-process starting");
    // Blocks until stdout parsing finishes, because startBinSession needs the id and stub made by
    // loadCliParams.
    sdkCLI.start().get();
    logger.debug("startMain: main-process started");
    logger.debug("startMain: main-process connecting {}", sdkCLI.configParams);
    sdkCLI.startBinSession();
    // Set only after startBinSession returns; if the RPC throws, the flag stays false and doStop
    // will not try to stop a session that never started.
    sdkCLI.mainConnected = true;
    logger.info("startMain: main-process connected");
  }

  private void connectChild(String binSessionId) throws IOException {
    try {
      connectChild(this, binSessionId);
    } catch (IOException ex) {
      logger.error("startChild: failed to connect child-process={}", getStackTraceAsString(ex));
      throw ex;
    }
  }

  // loadCliParams never runs in a child, so createChannel must find the address in the system
  // property or environment. The id is assigned before connectBinSession because ensureBinSession
  // checks it, and childConnected is set only once the connect succeeds.
  private static void connectChild(SdkCLI sdkCLI, String binSessionId) throws IOException {
    logger.debug("startChild: child-process connecting");
    sdkCLI.createChannel();
    sdkCLI.binSessionId = binSessionId;
    sdkCLI.connectBinSession();
    sdkCLI.childConnected = true;
    logger.info("startChild: child-process connected");
  }

  // A live binary is reused with an already completed future. Otherwise the binary is started as
  // "sdk tcp" with this process's environment, and stdout is read on the common pool.
  private static CompletableFuture<Void> spawnCli(SdkCLI sdkCLI) throws IOException {
    if (sdkCLI.cliProcess != null && sdkCLI.cliProcess.isAlive()) {
      return CompletableFuture.completedFuture(null);
    }
    String[] commandArray = {
      cliPath, "sdk", "tcp"
    };

    logger.info("spawning command='{}'", String.join("' '", commandArray));
    ProcessBuilder processBuilder = new ProcessBuilder(commandArray);
    processBuilder.environment().putAll(System.getenv());
    sdkCLI.cliProcess = processBuilder.start();
    // Catches a binary that exits immediately, before any reader is attached.
    if (!sdkCLI.cliProcess.isAlive()) {
      throw new IOException("failed to start CLI");
    }

    CompletableFuture<Map<String, String>> keyValuePairs =
        CompletableFuture.supplyAsync(
            () -> {
              Map<String, String> result = new HashMap<>();
              try {
                InputStream stdout = sdkCLI.cliProcess.getInputStream();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stdout))) {
                  String line;
                  // Only the id, listen and port keys are kept.
                  Pattern pattern = Pattern.compile("^(id|listen|port)=.*$");

                  while ((line = reader.readLine()) != null) {
                    if (pattern.matcher(line).matches()) {
                      // The split limit of 2 keeps later equals signs in the value.
                      String[] parts = line.split("=", 2);
                      if (parts.length == 2) {
                        result.put(parts[0], parts[1]);
                      }
                    }
                    // Any line containing "ready", in any case, ends the read after its key is
                    // captured. Closing stdout stops further reads; if the binary exits without
                    // it, readLine returns null and the loop ends.
                    if (line.toLowerCase().contains(KEY_MESSAGE_READY.toLowerCase())) {
                      stdout.close();
                      break;
                    }
                  }
                }
              } catch (Throwable ex) {
                // Failures become a map entry instead of failing the future, so loadCliParams sees
                // no id or listen and logs the map.
                result.put("error in start exception={}", UtilityMethods.getStackTraceAsString(ex));
              }
              return result;
            });

    return keyValuePairs.thenAccept(sdkCLI::loadCliParams);
  }

  // Returns without an RPC when no config file is found. Otherwise it sends the project path,
  // config path, environment variables and each CLI property as key=value; a property a with value
  // b becomes "a=b".
  private static void doStartBinSession(SdkCLI sdkCLI) throws IOException {
    sdkCLI.ensureBinSession();

    HashMap<String, String> propMap = getPropertiesFromCLI();
    File configPath = UtilityMethods.getBrowserStackYmlFile(propMap);
    if (configPath == null || !configPath.isFile()) {
      logger.error("startBinSession: missing config file");
      return;
    }
    BrowserStackConfig bc = BrowserStackConfig.getInstance();
    String framework = bc.getFramework();
    if (framework == null || framework.isEmpty()) {
      logger.error("startBinSession: missing framework");
    }
    String projectPath = System.getProperty("user.dir");

    Sdk.StartBinSessionRequest.Builder request =
        Sdk.StartBinSessionRequest.newBuilder()
            .setBinSessionId(sdkCLI.binSessionId)
            .setPathProject(projectPath)
            .setPathConfig(configPath.getAbsolutePath())
            .putAllEnvVars(SdkCliUtils.getEnvVarMap())
            .addAllCliArgs(
                propMap.entrySet().stream()
                    .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList()))
            .setLanguage(KEY_LANGUAGE)
            .setTestFramework(framework)
            .setSdkVersion(JAVAAGENT_VERSION);
    String selenium_version = bc.getSeleniumVersion();
    // Selenium and Appium are reported only when their versions were detected; a detected TestNG
    // version also replaces the test framework name with "TestNG".
    if(selenium_version != null) {
      String selenium = "selenium-java";
      request.addFrameworks(selenium).putFrameworkVersions(selenium, selenium_version);
    }
    String appium_version = bc.getAppiumVersion();
    if(appium_version != null) {
      String appium = "appium-java";
      request.addFrameworks(appium).putFrameworkVersions(appium, appium_version);
    }
    String testNG_Version = bc.getTestNGVersion();
    if(testNG_Version != null) {
      String testNG = "TestNG";
      request.setTestFramework(testNG).putFrameworkVersions(testNG, testNG_Version);
    }

    Sdk.StartBinSessionResponse response = sdkCLI.service.startBinSession(request.build());
    logger.debug("start-bin-session={}", response);
    if(response.hasAccessibility()){
        List<Sdk.KeyMessage> errors = response.getAccessibility().getErrorsList();
        for (Sdk.KeyMessage error : errors) {

          // Only the text before the first period is logged, so "Build failed. Retry later" logs
          // "Build failed".
          List<String> msg = Arrays.asList(error.getMessage().split("\\."));
          logger.warn("Exception in accessibility build creation {}.",msg.get(0));
          stdoutLogger.warn("Exception in accessibility build creation {}.",msg.get(0));
        }
            }

    // The id returned by the server replaces the property, so a later child connect uses it.
    System.setProperty(BROWSERSTACK_CLI_BIN_SESSION_ID,response.getBinSessionId());

    if (response.hasObservability() && response.getObservability().getSuccess()) {
      setO11yRelatedSettings(response);
    }

    // For frameworks that run threads, the main process also connects to its own session as a
    // child. That loads the modules and leaves both connection flags true.
    if (Arrays.asList(FRAMEWORKS_WITH_THREAD).contains(framework)) {
        SdkCLI.getInstance().startChild(getPropertyfromEnvOrSystem(BROWSERSTACK_CLI_BIN_SESSION_ID));
    }
  }

  private static void doConnectBinSession(SdkCLI sdkCLI) throws IOException {
    sdkCLI.ensureBinSession();

    Sdk.ConnectBinSessionRequest.Builder request =
        Sdk.ConnectBinSessionRequest.newBuilder().setBinSessionId(sdkCLI.binSessionId);

    // The reply decides which modules load; it is logged with the token cleared.
    Sdk.ConnectBinSessionResponse response = sdkCLI.service.connectBinSession(request.build());
    logger.debug("connect-bin-session={}", withoutJwt(response));
    sdkCLI.loadBinResponse(response);
  }

  // Copy of the response for logging, with the test hub token cleared.
  private static Sdk.ConnectBinSessionResponse withoutJwt(Sdk.ConnectBinSessionResponse response) {
    // Without a test hub section there is no token to clear, so the response is logged as is.
    if (!response.hasTesthub()) {
      return response;
    }
    return response.toBuilder().setTesthub(response.getTesthub().toBuilder().clearJwt()).build();
  }

  // Sends the build-level custom metadata as a JSON string. The returned build link and hashed id
  // go into static fields, which callers read after stop.
  private static void doStopBinSession(SdkCLI sdkCLI) throws IOException{
    sdkCLI.ensureBinSession();

    JSONObject customMetadata = new JSONObject(CustomTagManager.getBuildLevelCustomMetadata());
    Sdk.StopBinSessionRequest.Builder request =
        Sdk.StopBinSessionRequest.newBuilder()
            .setBinSessionId(sdkCLI.binSessionId)
            .setCustomMetadata(customMetadata.toString());
    Sdk.StopBinSessionResponse response = sdkCLI.service.stopBinSession(request.build());
    automataBuildLink = response.getAutomateBuildlink();
    automataHashedId = response.getHashedId();

    logger.debug("stop-bin-session={}", response);
  }

  @SuppressWarnings("unchecked")
  private void loadBinResponse(Sdk.ConnectBinSessionResponse response) {
    logger.info("loadBinResponse: Loading modules as per LoadBinResponse={}", withoutJwt(response));
    try {
      Config config = Config.getInstance();

      // Test Ops
      if (response.hasTesthub()) {
        String buildHashedId = response.getTesthub().getBuildHashedId();
        // Empty strings are skipped, so values already in Config are kept.
        if (!buildHashedId.isEmpty()) {
          config.setBuildHashedId(buildHashedId);
        }
        String jwt = response.getTesthub().getJwt();
        if (!jwt.isEmpty()) {
          config.setAuthToken(jwt);
        }
      }

      BrowserStackConfig bc = BrowserStackConfig.getInstance();

      if(bc != null){
        isBrowserstackAutomateSession = bc.isBStackAutomationEnabled();
      }

      boolean isObservabilityEnabled = response.hasObservability() && response.getObservability().getSuccess();
      // Accessibility is on when the server reports success, or when the raw config text contains
      // "accessibility":true exactly as written and automation is enabled. The config is not
      // parsed for this check.
      boolean isAccessibilityEnabled = (response.hasAccessibility() && response.getAccessibility().getSuccess())
              || (response.getConfig().contains("\"accessibility\":true") && bc.isBStackAutomationEnabled());



      // The test hub module backs both observability and accessibility, so either one registers
      // it.
      if (isObservabilityEnabled || isAccessibilityEnabled) {
        modules.put(TestHubModule.MODULE_NAME, new TestHubModule());
      }

      if (isObservabilityEnabled) {
        modules.put(
            ObservabilityModule.MODULE_NAME, new ObservabilityModule(response.getObservability()));
      } else {
        // Marks the run as having no test ops session when observability is off.
        bc.setTestOpsSession(false);
      }

      if (isAccessibilityEnabled) {
        modules.put(AccessibilityModule.MODULE_NAME, new AccessibilityModule());
        com.browserstack.accessibility.Scripts.getInstance().parseFromJSONForCLI(response.getAccessibility());
      }

      Map<String,Object> capabilities = bc.getCapabilities();
      // Only a Boolean TRUE counts; a string "true" adds no AI module.
      if(capabilities.containsKey("selfHeal") && Boolean.TRUE.equals(capabilities.get("selfHeal"))){
          modules.put(AIModule.MODULE_NAME, new AIModule());
      }

      if (response.hasPercy()) {
        if(response.getPercy().getSuccess()){
            percy = new PercyModule(response.getPercy());
            modules.put(percy.getModuleName(), percy);
        }
      }

      // If parsing fails, configMap stays null and is passed to every module, and this.config
      // keeps its earlier value.
      if (this.platformIndex >= 0) {
        String configString = response.getConfig();
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> configMap = null;
        try {
            configMap = objectMapper.readValue(configString, Map.class);
            this.config = configMap;
        } catch (Exception e) {
            logger.debug("loadBinResponse: Failed to convert 'config' to Map<String, Object>: {}", getStackTraceAsString(e));
        }
        for (BaseModule module : this.modules.values()) {
            // Covers every module registered so far, including the webdriver module added in the
            // constructor.
            module.configure(this.binSessionId, this.platformIndex, this.service, configMap);
            logger.debug("loadBinResponse: configured module={} & {}", module.getModuleName(), this.binSessionId);
        }
      }
    } catch (Throwable ex) {
      logger.error("loadBinResponse: failed to load-bin-response={}", getStackTraceAsString(ex));
      // Rethrown after logging so connectBinSession, and through it bootstrap, sees the failure.
      throw ex;
    }
  }

  // Only a main process ends the bin session; a child just disconnects. If stopping the session
  // throws, the remaining teardown steps are skipped and only the error is logged.
  private static void doStop(SdkCLI sdkCLI) {
    if (!SdkCLI.getInstance().isRunning()) {
      logger.info("stop: cli is not running.");
      return;
    }
    logger.info("stop: cli stop triggered");
    try {
      // shutdown grpc
      if (sdkCLI.mainConnected) {
        sdkCLI.stopBinSession();
      }
      for (BaseModule module : sdkCLI.modules.values()) {
        // Modules are reset with a null session, index 0 and null config so that none keeps the
        // old session.
        module.configure(null, 0, sdkCLI.service, null);
      }
      if (sdkCLI.channel != null) {
        // Waits up to five seconds for in-flight calls before going on.
        sdkCLI.channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
      }
      // Cleared before the binary is killed, so isRunning reports false from here on.
      sdkCLI.mainConnected = false;
      sdkCLI.childConnected = false;
      // shutdown cli
      if (sdkCLI.cliProcess != null && sdkCLI.cliProcess.isAlive()) {
        logger.info("stop: shutting down CLI");
        // Called only for a live process that this instance spawned; a child holds no process.
        sdkCLI.cliProcess.destroy();
      }
    } catch (IOException | InterruptedException ex) {
      logger.error("stop: error in stop session exception={}", getStackTraceAsString(ex));
    }
  }
}
