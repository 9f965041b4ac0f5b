/*
 * Ties one RemoteWebDriver to its thread id, session id, session and test status, names, collected
 * error messages and, when Percy is on, a Percy capture session. updateStatus reports the final
 * pass or fail to the remote session from the stored status and messages, and updateSessionName
 * pushes a name there. addSessionErrorMessage records a message both locally and in the shared
 * config's exception details. quitSessionProcessing runs the end-of-session steps in order:
 * optional Percy capture, then the accessibility scan end, then an observability sync.
 */
package com.browserstack.config;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

public class TestNgCurrentRemoteWebdriver {
  private RemoteWebDriver driver;
  private Integer threadId;
  private String sessionId;
  private String sessionStatus;
  private String testStatus;
  private String testName;

  private String sessionName;

  private PercyCaptureSession percySession;

  private ArrayList<String> sessionErrorMessage;

  /**
   * Starts enabled and is changed only through setSDKEnabled.
   */
  private boolean sdkEnabled = true;
  private static final Logger logger =
      BrowserstackLoggerFactory.getLogger(TestNgCurrentRemoteWebdriver.class);

  /**
   * A null error list becomes an empty one, so addSessionErrorMessage can always append. Percy is
   * checked once here, so getPercySession stays null if Percy was off at construction.
   */
  public TestNgCurrentRemoteWebdriver(
      RemoteWebDriver driver,
      Integer threadId,
      String sessionId,
      String sessionStatus,
      String sessionName,
      ArrayList<String> sessionErrorMessage) {
    this.driver = driver;
    this.threadId = threadId;
    this.sessionId = sessionId;
    this.sessionStatus = sessionStatus;
    this.sessionName = sessionName;
    if (sessionErrorMessage == null) {
      this.sessionErrorMessage = new ArrayList<>();
    } else {
      this.sessionErrorMessage = sessionErrorMessage;
    }
    if (BrowserStackConfig.getInstance().getPercy()) {
      // Create a Percy capture session when Percy is enabled
      this.percySession = new PercyCaptureSession();
    }
  }

  public boolean isSDKEnabled() {
    return this.sdkEnabled;
  }

  public void setSDKEnabled(boolean status) {
    this.sdkEnabled = status;
  }

  public String getSessionName() {
    return this.sessionName;
  }

  public void setSessionName(String sessionName) {
    this.sessionName = sessionName;
  }

  public ArrayList<String> getSessionErrorMessage() {
    return this.sessionErrorMessage;
  }

  public void setSessionErrorMessage(ArrayList<String> errorMessages) {
    this.sessionErrorMessage = errorMessages;
  }

  /**
   * Does nothing unless the config allows patching and does not skip session status. A null status
   * or the text "null" sends nothing. "failed" in any case sends the messages joined by " | ", so
   * ["a", "b"] gives "a | b". Any other status, such as "skipped", is marked passed.
   */
  public void updateStatus() {
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    if (!config.shouldPatch() || config.shouldSkipSessionStatus()) {
      return;
    }

    if (sessionStatus != null && !sessionStatus.equalsIgnoreCase("null")) {
      if (sessionErrorMessage != null && sessionStatus.equalsIgnoreCase("failed")) {
        SeleniumMethodUtils.markSessionStatus(
            "failed", StringUtils.join(sessionErrorMessage, " | "), driver);
      } else {
        SeleniumMethodUtils.markSessionStatus("passed", "", driver);
      }
    }
  }

  /**
   * The field is updated even for null, but only a non-null name is sent to the remote session.
   */
  public void updateSessionName(String sessionName) {
    this.sessionName = sessionName;
    if (sessionName != null) {
      SeleniumMethodUtils.markSessionName(sessionName, driver);
    }
  }

  /**
   * Failures from quit are logged at debug with their stack trace and never rethrown to the
   * caller.
   */
  @Measured(event = Events.SDK_AUTOMATE_IDLE_TIMEOUT, stage = Stage.SINGLE)
  public void quitWebDriver() {
    try {
      driver.quit();
    } catch (Throwable e) {
      logger.debug(
          "quitWebDriver: Exception while quiting the driver: "
              + UtilityMethods.getStackTraceAsString(e));
    }
  }

  public RemoteWebDriver getRemoteWebDriver() {
    return driver;
  }

  public PercyCaptureSession getPercySession() {
    return percySession;
  }

  /**
   * Mirrors the message into the config's exception details, keyed first by running platform index
   * and then by session name, creating the inner map when it is absent. A later message for the
   * same session replaces the earlier one there. Any failure in this step is swallowed, so the
   * local list still keeps the message.
   */
  public void addSessionErrorMessage(String message) {
    sessionErrorMessage.add(message);
    try {
      Integer runningPlatformIndex = UtilityMethods.getRunningPlatformIndex();
      BrowserStackConfig config = BrowserStackConfig.getInstance();
      if (runningPlatformIndex != null
          && config.getExceptionDetails().get(runningPlatformIndex) == null) {
        config.getExceptionDetails().put(runningPlatformIndex, new HashMap<>());
      }
      config.getExceptionDetails().get(runningPlatformIndex).put(getSessionName(), message);
    } catch (Throwable ignored) {
    }
  }

  public void quitSessionProcessing() {
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    logger.debug("Quit Session Processing for Framework {}", config.getFramework());

    // Percy auto-capture runs here only for TESTCASE capture mode and framework names containing
    // "cucumber".
    if ((config.getPercy() && config.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE))
        && (config.getFramework() != null && config.getFramework().contains("cucumber"))) {
      // Percy auto-capture in TESTCASE mode, for cucumber frameworks only
      PercyUtils.autoCapturePercy("testcase");
    }

    // Accessibility Automation - Get results
    if (config != null
        && (config.isTHJunitSession()
            || (config.getFramework() != null && (config.getFramework().contains("cucumber")
                    || config.getFramework().contains("serenity"))
                && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)))) {
      // These session kinds pass the driver directly, and all others pass this wrapper so the
      // callee can read its session data.
      if (config.isTHJunitSession()
          || config.isTHSupportedCucumberJunit5Session()
          || config.isTHSupportedCucumberJunit4Session()) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(
            driver, BrowserStackConfig.getInstance(), null, null);
      } else {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(
            BrowserStackConfig.getInstance(), null, this);
      }
    }
    // Runs after the Percy and accessibility steps, whether or not either of them ran.
    ObservabilityUtilityMethods.sendSync(this, config);
  }

  public void setRemoteWebDriver(RemoteWebDriver driver) {
    this.driver = driver;
  }

  public Integer getThreadId() {
    return this.threadId;
  }

  public void setThreadId(Integer threadId) {
    this.threadId = threadId;
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getTestStatus() {
    return this.testStatus;
  }

  public void setTestStatus(String testStatus) {
    this.testStatus = testStatus;
  }

  public String getSessionStatus() {
    return this.sessionStatus;
  }

  public void setSessionStatus(String sessionStatus) {
    this.sessionStatus = sessionStatus;
  }

  /**
   * Liveness is decided by SeleniumMethodUtils for the currently stored driver, which
   * setRemoteWebDriver may have replaced.
   */
  public boolean isDriverAlive() {
    return SeleniumMethodUtils.isDriverAlive(this.getRemoteWebDriver());
  }

  public void setTestName(String testName) {
    this.testName = testName;
  }

  public String getTestName() {
    return this.testName;
  }
}
