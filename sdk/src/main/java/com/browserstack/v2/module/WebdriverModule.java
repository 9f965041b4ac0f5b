/*
 * Reports Selenium driver lifecycle events to the SDK service under the shared bin session, by
 * observing test and automation framework hooks. Before a driver is created, the user's
 * capabilities go out in a driver-init request, and the returned capabilities and optimal hub URL
 * are stored on the automation framework. After creation, the driver's hub URL, capabilities and
 * session id are saved as instance state and a start request is sent. After each test, the session
 * name and status are pushed through REST helpers, and before quit a stop request is sent. Boolean
 * flags in each instance's data map record which of these calls succeeded.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class WebdriverModule extends BaseModule {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(WebdriverModule.class);
  public static String MODULE_NAME = WebdriverModule.class.getSimpleName();
  /**
   * Keys into an AutomationFrameworkInstance data map; the register_* keys hold the success flags
   * from start and stop responses.
   */
  public static String KEY_REGISTER_INIT = "register_init";
  public static String KEY_REGISTER_START = "register_start";
  public static String KEY_REGISTER_STOP = "register_stop";
  public static String KEY_AUTOMATION_SESSIONS = "automation_sessions";
  public static String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS =
      "non_browserstack_automation_sessions";
  public static String KEY_CBT_SESSION_CREATED = "cbt_session_created";
  public static String KEY_DRIVERS = "test_drivers";
  public static String KEY_TEST_SESSIONS = "test_sessions";
  public static String KEY_CBT_SESSION_NAME = "cbt_session_name";
  public static String KEY_CBT_SESSION_STATUS = "cbt_session_status";

  /**
   * Wires seven callbacks; each receives an Event whose data map carries the objects it needs
   * under "instance", "driver" or "caps".
   */
  public WebdriverModule() {
    TestFramework.registerObserver(
        TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
    TestFramework.registerObserver(
        TestFrameworkState.TEST, HookState.POST, this::onAfterTest);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.CREATE, HookState.PRE, this::onBeforeDriverCreate);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.CREATE, HookState.POST, this::onDriverCreated);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.EXECUTE, HookState.PRE, this::beforeCommandExecute);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.EXECUTE, HookState.POST, this::afterCommandExecute);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.QUIT, HookState.PRE, this::onDriverQuit);
  }

  @Override
  public String getModuleName() {
    return MODULE_NAME;
  }

  /**
   * Any failure is logged and turns into null. A null driver makes getSessionId throw, and a
   * driver of another type fails the cast. A driver whose session id is null yields the string
   * "null", not null.
   */
  public String ensureSessionId(Object driver) {
    try {
      RemoteWebDriver r = (RemoteWebDriver) driver;
      return String.valueOf(r.getSessionId());
    } catch (Exception e) {
      logger.debug("Error while getting session id {}", UtilityMethods.getStackTraceAsString(e));
    }

    return null;
  }

  public void onBeforeTest(Event event) {
    logger.info("onBeforeTest: event={}", event.toString());
  }

  /**
   * Pairs the current test instance with the tracked automation instance, so the REST calls label
   * whichever driver is tracked at the time the test ends.
   */
  public void onAfterTest(Event event) {
    logger.info("onAfterTest: event={}", event.toString());
    TestFrameworkInstance tfInstance =
        SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
    // Only a missing test instance stops the method; a missing automation sessions entry is only
    // logged.
    if (tfInstance == null) {
      logger.debug("onAfterTest: Test framework instance not found");
      return;
    }
    AutomationFrameworkInstance instanceDriver =
        AutomationFramework.getTrackedInstance();
    Object object = instanceDriver.getData().get(KEY_AUTOMATION_SESSIONS);
    if (object == null) {
      logger.debug("onAfterTest: Test framework instance not found");
    }

    // Each state lookup defaults to "", so a test with no recorded name, result or reason still
    // triggers both REST calls with empty strings.
    String testSessionName =
        (String)
            TestFramework.getState(tfInstance, TestFrameworkConstants.KEY_SESSION_NAME, "");
    String driverSessionID =
        (String) AutomationFramework.getState(
            instanceDriver, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
    // The session name is sent before the status, both keyed by the driver's framework session id.
    SeleniumMethodUtils.markSessionNameRestApi(driverSessionID, testSessionName);

    String testResult =
        (String)
            TestFramework.getState(tfInstance, TestFrameworkConstants.KEY_TEST_RESULT, "");
    String testReason =
        (String)
            TestFramework.getState(tfInstance, TestFrameworkConstants.KEY_TEST_FAILURE_REASON, "");

    SeleniumMethodUtils.markSessionStatusRestApi(driverSessionID, testReason, testResult);
  }

  public void onDriverCreated(Event event) {
    logger.info("onDriverCreated: event={}", event.toString());
    // The per-thread static driver map is enabled only when isComparableVersionSmall returns false
    // for the configured Selenium version against "3.3.0".
    if (!UtilityMethods.isComparableVersionSmall(BrowserStackConfig.getInstance().getSeleniumVersion() , "3.3.0")) {
      BrowserStackDriverMap.enableStaticWebDriver(UtilityMethods.getCurrentThreadId());
    }
    AutomationFrameworkInstance automationFrameworkInstance =
        (AutomationFrameworkInstance)
            event.getData().getOrDefault("instance", null);
    String sessionId;
    RemoteWebDriver driver =
        (RemoteWebDriver) event.getData().getOrDefault("driver", null);
    if (driver == null) {
      logger.info("Unable to store diver as driver=null");
      return;
    }
    // Assumes the created driver already has a session id; a null id would throw here before any
    // state is stored.
    sessionId = driver.getSessionId().toString();
    logger.info(
        "Found session id={} for instance={}",
        sessionId,
        automationFrameworkInstance.toString());
    // The driver must be attached before startDriver, which reads the session id back through
    // getDriver().
    automationFrameworkInstance.setDriver(driver);
    String hubUrl = ObservabilitySeleniumUtilityMethods.getRemoteServerURL(driver);
    // The browserstack-hub flag is derived from the same URL, so both entries always describe one
    // hub.
    AutomationFramework.setState(
        automationFrameworkInstance, AutomationFrameworkConstants.KEY_HUB_URL, hubUrl);
    AutomationFramework.setState(
        automationFrameworkInstance, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, FrameworkUtils.isBrowserstackHubUrl(hubUrl));
    // Stores the capabilities held by the automation framework, which getDriverBinCapabilities set
    // from the driver-init response, not the driver's own capabilities.
    AutomationFramework.setState(
        automationFrameworkInstance, AutomationFrameworkConstants.KEY_CAPABILITIES, SdkCLI.getInstance().getAutomationFramework().getDriverCaps());
    AutomationFramework.setState(
        automationFrameworkInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, sessionId);
    logger.info("Driver added successfully to automationFramework");
    try {
     // A start that returns normally sets register_start to the server's success value and
     // register_init to TRUE. A thrown exception leaves both flags unset.
     Sdk.AutomationFrameworkStartResponse automationFrameworkStartResponse = startDriver(automationFrameworkInstance);
      automationFrameworkInstance.updateData(KEY_REGISTER_START, automationFrameworkStartResponse.getSuccess());
      automationFrameworkInstance.updateData(KEY_REGISTER_INIT, Boolean.TRUE);
    } catch (Exception e) {
      logger.error("Error AutomationFrameworkStart to start driver with error {}", UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Requires a Capabilities object under "caps". The returned capabilities are only logged; the
   * lasting effect is the caps and hub URL that getDriverBinCapabilities stores on the automation
   * framework.
   */
  public void onBeforeDriverCreate(Event event) {
    logger.info("onBeforeDriverCreate: event={}", event.toString());
    if (event.getData().getOrDefault("caps", null) == null
            || !(event.getData().getOrDefault("caps", null) instanceof org.openqa.selenium.Capabilities)) {
      logger.debug("Error with arguments capabilities not available.");
      return;
    }
    org.openqa.selenium.Capabilities argCapabilities =
            (org.openqa.selenium.Capabilities)
                    event
                            .getData()
                            .get("caps");
    try {
      // If no capabilities were ever stored, caps is null and toString throws; the catch below
      // logs it.
      org.openqa.selenium.Capabilities caps = getDriverBinCapabilities(argCapabilities);
      logger.debug("onBeforeDriverCreate: caps={}", caps.toString());
    } catch (Exception e) {
      logger.debug("onBeforeDriverCreate: error with capabilities={}", UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Only reads and logs the register_init flag; no request is sent from this hook.
   */
  public void beforeCommandExecute(Event event) {
    logger.info("beforeCommandExecute: event={}", event.toString());
    AutomationFrameworkInstance instanceDriver =
        (AutomationFrameworkInstance)
            event.getData().getOrDefault("instance", null);
    if (instanceDriver == null) {
      logger.debug("AutomationFrameworkInstance is null");
      return;
    }
    if (instanceDriver.getData().get(KEY_REGISTER_INIT) != null
        && instanceDriver.getData().get(KEY_REGISTER_INIT).equals(Boolean.TRUE)) {
      logger.debug("AutomationFrameworkInstance already initialized");
      return;
    }
  }

  /**
   * Only reads and logs the register_start flag; no request is sent from this hook.
   */
  public void afterCommandExecute(Event event) {
    logger.info("afterCommandExecute: event={}", event.toString());
    AutomationFrameworkInstance instanceDriver =
            (AutomationFrameworkInstance)
                    event.getData().getOrDefault("instance", null);
    if (instanceDriver == null) {
      logger.debug("AutomationFrameworkInstance is null");
      return;
    }
    if (instanceDriver.getData().get(KEY_REGISTER_START) != null
            && instanceDriver.getData().get(KEY_REGISTER_START).equals(Boolean.TRUE)) {
      logger.debug("AutomationFrameworkInstance already started");
      return;
    }
  }

  public void onDriverQuit(Event event) {
    logger.info("onDriverQuit: event={}", event.toString());
    AutomationFrameworkInstance instanceDriver =
        (AutomationFrameworkInstance)
            event.getData().getOrDefault("instance", null);
    if (instanceDriver == null) {
      logger.debug("AutomationFrameworkInstance is null");
      return;
    }
    // Skips only after a stop the server reported as successful. A false response or a thrown
    // error leaves the flag not TRUE, so a later quit event sends the request again.
    if (instanceDriver.getData().get(KEY_REGISTER_STOP) != null
        && instanceDriver.getData().get(KEY_REGISTER_STOP).equals(Boolean.TRUE)) {
      logger.debug("AutomationFrameworkInstance already stopped");
      return;
    }
    try {
      Sdk.AutomationFrameworkStopResponse automationFrameworkStopResponse = stopDriver(instanceDriver);
      // Exceptions from stopDriver, including ones from building the request, end here and are
      // only logged.
      instanceDriver.updateData(KEY_REGISTER_STOP, automationFrameworkStopResponse.getSuccess());
    } catch (Exception e ) {
      logger.debug("Error AutomationFrameworkStop call failed with error {}" , UtilityMethods.getStackTraceAsString(e));
    }
  }

  @Measured(event = com.browserstack.monitoring.Events.SDK_DRIVER_INIT, stage = Stage.SINGLE)
  private org.openqa.selenium.Capabilities getDriverBinCapabilities(
      org.openqa.selenium.Capabilities argCapabilities) {
    // Makes sure binSessionId is set before it is placed in the request.
    this.ensureBinSession();
    SdkCLI sdkCli = SdkCLI.getInstance();
    ObjectMapper objectMapper = new ObjectMapper();
    // The platform index is used both in the request and as the slot under which the returned
    // capabilities are stored.
    Integer index = UtilityMethods.getRunningPlatformIndex();
    try {
      String ref = String.valueOf(AutomationFramework.getTrackedInstance().ref());
            // ChromeOptions entries are left out of the serialized user caps and re-attached below
            Map<String,Object> userCaps=new HashMap<>();
            // For example, {browserName=chrome, goog:chromeOptions=<ChromeOptions>} is sent as
            // just {"browserName":"chrome"}.
            for (Map.Entry<String,Object> entry : argCapabilities.asMap().entrySet()) {
              if (entry.getValue() instanceof ChromeOptions) continue;
              userCaps.put(entry.getKey(), entry.getValue());
            }
          String inputCaps = objectMapper.writeValueAsString(userCaps);
      Sdk.DriverInitRequest driverInitRequest =
          Sdk.DriverInitRequest.newBuilder()
              .setBinSessionId(this.binSessionId)
              .setPlatformIndex(index)
              .setRef(ref)
              .setUserInputParams(ByteString.copyFrom(inputCaps.getBytes()))
              .build();

      Sdk.DriverInitResponse driverInitResponse = this.service.driverInit(driverInitRequest);
      if (driverInitResponse.getSuccess()) {
        // An empty capabilities payload keeps whatever caps were stored before, while a successful
        // response still updates the hub URL below.
        if (!driverInitResponse.getCapabilities().isEmpty()) {
            Map<String, Object> capabilities = objectMapper.readValue(driverInitResponse.getCapabilities().toStringUtf8(), new TypeReference<Map<String, Object>>() {});
          DesiredCapabilities dc = new DesiredCapabilities(capabilities);
            // Puts the caller's ChromeOptions back under their original keys, replacing any value
            // the server returned for those keys. The earlier example ends up with the server's
            // caps plus goog:chromeOptions.
            for (Map.Entry<String,Object> entry : argCapabilities.asMap().entrySet()) {
              if (entry.getValue() instanceof ChromeOptions) {
                dc.setCapability(entry.getKey(), entry.getValue());
              }
            }
          sdkCli
              .getAutomationFramework()
              .setDriverCaps(index, dc);
        }
        sdkCli.getAutomationFramework().setOptimalHubUrl(driverInitResponse.getHubUrl());
      }
        logger.debug("driver-init-response={} with caps={}", driverInitResponse,
                sdkCli.getAutomationFramework().getDriverCaps()
                );
    } catch (Exception e) {
      logger.error("driver-init-exception={}", UtilityMethods.getStackTraceAsString(e));
    }
    // Returns the framework's stored caps, which may be from an earlier call or null if none were
    // set.
    return (org.openqa.selenium.Capabilities) sdkCli.getAutomationFramework().getDriverCaps();
  }
  @Measured(event = com.browserstack.monitoring.Events.SDK_AUTOMATION_FRAMEWORK_START, stage = Stage.SINGLE)
  public Sdk.AutomationFrameworkStartResponse startDriver(final AutomationFrameworkInstance driverInstance) {
    this.ensureBinSession();
    SdkCLI sdkCli = SdkCLI.getInstance();
    // May be null when the driver is missing or not a RemoteWebDriver, in which case the generated
    // protobuf setter below throws NullPointerException.
    String sessionId = ensureSessionId(driverInstance.getDriver());
    Sdk.AutomationFrameworkStartRequest automationFrameworkStartRequest =
        Sdk.AutomationFrameworkStartRequest.newBuilder()
            .setBinSessionId(this.binSessionId)
            .setPlatformIndex(driverInstance.getPlatformIndex())
            .setFrameworkName(driverInstance.frameworkName)
            .setFrameworkVersion(driverInstance.frameworkVersion)
            .setHubUrl(sdkCli.getAutomationFramework().getOptimalHubUrl())
            .setFrameworkSessionId(sessionId)
            .build();
    Sdk.AutomationFrameworkStartResponse automationFrameworkStartResponse =
            this.service.automationFrameworkStart(automationFrameworkStartRequest);
    logger.debug("AutomationFrameworkStartResponse for [platform={}] {}", driverInstance.getPlatformIndex(), automationFrameworkStartResponse);
    return automationFrameworkStartResponse;
  }
  @Measured(event = com.browserstack.monitoring.Events.SDK_AUTOMATION_FRAMEWORK_STOP, stage = Stage.SINGLE)
  public Sdk.AutomationFrameworkStopResponse stopDriver(final AutomationFrameworkInstance driverInstance) {
    this.ensureBinSession();
    SdkCLI sdkCli = SdkCLI.getInstance();
    String sessionId = ensureSessionId(driverInstance.getDriver());
    Sdk.AutomationFrameworkStopRequest automationFrameworkStopRequest =
            Sdk.AutomationFrameworkStopRequest.newBuilder()
                    .setBinSessionId(this.binSessionId)
                    .setPlatformIndex(driverInstance.getPlatformIndex())
                    .setFrameworkName(driverInstance.frameworkName)
                    .setFrameworkVersion(driverInstance.frameworkVersion)
                    .setHubUrl(sdkCli.getAutomationFramework().getOptimalHubUrl())
                    .setRef(String.valueOf(driverInstance.ref()))
                    .setFrameworkSessionId(sessionId)
                    .build();
    Sdk.AutomationFrameworkStopResponse automationFrameworkStopResponse =
            this.service.automationFrameworkStop(automationFrameworkStopRequest);
    logger.debug("AutomationFrameworkStopResponse={}", automationFrameworkStopResponse);
    return automationFrameworkStopResponse;
  }
}
