/*
 * Turns TestNG lifecycle callbacks into BrowserStack session updates and test-reporting events.
 * Each per-test hook and onStart first checks SdkCLI. If the CLI is running, or its observability
 * or accessibility module is loaded, the hook forwards TestFrameworkState/HookState events to the
 * CLI's test framework and returns. Otherwise it runs the in-process path, which is gated on
 * BrowserStack being enabled and on the TestNG listeners flag. That path renames the thread,
 * updates the session name, status and annotations on the driver found in BrowserStackDriverMap,
 * starts and ends accessibility scans, and sends test and hook events to the Listener service.
 * onTestStart stores a testAnalyticsId on the result and in CurrentTestMap before the finish hooks
 * report. onFinish reports disabled tests and flushes before-hooks whose finish event was never
 * sent.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.AutomationUtils;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.module.AccessibilityModule;
import com.browserstack.v2.module.ObservabilityModule;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class TmpSuiteListener implements ITestListener {

  /**
   * Config singleton that every hook reads; some steps null-check it before use and others
   * dereference it directly.
   */
  private BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
  /**
   * Orchestration singleton that is told about each passed test and about each failed test by
   * name.
   */
  private TestOrchestrationUtils orchestrationUtils = TestOrchestrationUtils.getInstance();
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TmpSuiteListener.class);

  /**
   * Both flags are evaluated once, when the listener instance is constructed, and then reused by
   * every hook.
   */
  private boolean isPlaywright = UtilityMethods.isPlaywright();
  private boolean isSeleniumInstalled = UtilityMethods.isSeleniumInstalled();

  /**
   * Destination for the TestRunStarted, TestRunFinished, TestRunSkipped and HookRunFinished
   * payloads built by TestNGUtils.
   */
  private final ServiceInterface listenerService = Listener.getInstance();
  private final Config testOpsConfig = Config.getInstance();

  /**
   * Static, so every instance of this listener shares it; onFinish uses it to cap how many
   * SDKTestSuccessful instrumentation events are sent.
   */
  private static int instrumentationEventCount = 0;
  
  /**
   * Runs when a TestNG <test> context starts; either hands INIT_TEST to the CLI or, on the
   * in-process path, names the thread and records the test name for the current thread id.
   */
  @Override
  public void onStart(ITestContext iTestContext) {

    // Log Capture Interface.
    LogReportingAPI.startLogCapture();
    SdkCLI sdkCLI = SdkCLI.getInstance(); 
    // The same three-way check opens every per-test hook; when it holds, the CLI owns all
    // reporting and the in-process path below is skipped.
    if (sdkCLI.isRunning() || sdkCLI.isModuleLoaded(ObservabilityModule.class) || sdkCLI.isModuleLoaded(AccessibilityModule.class)) {
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.INIT_TEST, HookState.PRE, iTestContext);
      // The thread name is "<xml test name>@<platform parameter>", e.g. a test named Chrome with
      // platform 0 gives "Chrome@0"; a missing parameter yields "Chrome@null".
      String testThreadName = iTestContext.getCurrentXmlTest().getName() + '@' + iTestContext.getCurrentXmlTest().getParameter("platform");
      Thread.currentThread().setName(testThreadName);  
      return;
    }

    try {
      if (!UtilityMethods.getBrowserstackEnabled()) {
        return;
      }
      // A null config does not stop the hook; only a config that explicitly disables the TestNG
      // listeners does.
      if (null != browserStackConfig && !browserStackConfig.enableTestNGListeners()) {
        return;
      }

      String testThreadName =
          iTestContext.getCurrentXmlTest().getName()
              + '@'
              + iTestContext.getCurrentXmlTest().getParameter("platform");
      Thread.currentThread().setName(testThreadName);
    // Stores the context's test name under the current thread id in BrowserStackDriverMap.
    BrowserStackDriverMap.addToTestNameMap(UtilityMethods.getCurrentThreadId(), TestNGUtils.getTestNameFromContext(iTestContext));
    } catch (Exception ex) {
      // Failures are only logged at debug level, so a problem here never fails the TestNG run.
      logger.debug("Exception in onStart: " + UtilityMethods.getStackTraceAsString(ex));
    }
  }

  /**
   * Per-test start: names the session and thread, starts an accessibility scan, then tags the
   * result with a fresh analytics id and reports the start. Each of the three stages has its own
   * catch, so a failure in one does not stop the next.
   */
  @Override
  public void onTestStart(ITestResult iTestResult) {
    SdkCLI sdkCLI = SdkCLI.getInstance(); 
    if (sdkCLI.isRunning() || sdkCLI.isModuleLoaded(ObservabilityModule.class) || sdkCLI.isModuleLoaded(AccessibilityModule.class)) {
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.PRE, iTestResult);
      String testThreadName = iTestResult.getTestClass().getXmlTest().getName() + '@' + iTestResult.getTestClass().getXmlTest().getParameter("platform");
      Thread.currentThread().setName(testThreadName);  
      return;
    }
    try {
      if (!UtilityMethods.getBrowserstackEnabled()) {
        return;
      }

      if (null != browserStackConfig && !browserStackConfig.enableTestNGListeners()) {
        return;
      }

      try {
        // Session name is "<class>-<method>", e.g. class com.x.LoginTest and method checkLogin
        // give "com.x.LoginTest-checkLogin".
        String sessionName =
            iTestResult.getTestClass().getName() + '-' + iTestResult.getMethod().getMethodName();

        TestNgCurrentRemoteWebdriver remoteWebDriver =
            BrowserStackDriverMap.getTestNGCurrentThreadDriver();
        // Defaults to the current thread's id, narrowed from long to int to match the map's
        // Integer keys.
        Integer threadId = (int) Thread.currentThread().getId();
        // With no driver bound to this thread, the driver is looked up by the test's name instead.
        // When one is found, its own recorded thread id is used, so the session name is stored
        // under the thread that owns that driver.
        if (null == remoteWebDriver) {
          String absTestName = TestNGUtils.getTestNameFromResult(iTestResult);
          remoteWebDriver = BrowserStackDriverMap.getTestNGCurrentThreadDriver(absTestName);
          if (null != remoteWebDriver) {
            threadId = remoteWebDriver.getThreadId();
          }
        }
        // Any framework string containing "cucumber" skips session naming here; a null framework
        // counts as non-cucumber.
        if (browserStackConfig.getFramework() == null || !browserStackConfig.getFramework().contains("cucumber")) {
          BrowserStackDriverMap.addToSessionNameMap(threadId, sessionName);
        }
        // The name is pushed to the live session only when patching is on and the wrapper actually
        // holds a RemoteWebDriver.
        if (browserStackConfig.shouldPatch()
            && remoteWebDriver != null
            && remoteWebDriver.getRemoteWebDriver() != null
            && (browserStackConfig.getFramework() == null || !browserStackConfig.getFramework().contains("cucumber"))) {
          remoteWebDriver.setSessionName(sessionName);
        }
        String testThreadName =
            iTestResult.getTestClass().getXmlTest().getName()
                + '@'
                + iTestResult.getTestClass().getXmlTest().getParameter("platform");
        Thread.currentThread().setName(testThreadName);
      } catch (Throwable t) {
        logger.debug(
            "onTestStart: Exception in setting session name: {}",
            UtilityMethods.getStackTraceAsString(t));
      }

      try {
        // This lookup uses only the current thread, without the name-based fallback above, so the
        // scan may be started with a null driver.
        TestNgCurrentRemoteWebdriver currentRemoteWebDriver =
            BrowserStackDriverMap.getTestNGCurrentThreadDriver();
        if (null != browserStackConfig
            && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig) && isSeleniumInstalled) {
          AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(
              TestNGUtils.wrap(iTestResult),
              currentRemoteWebDriver != null ? currentRemoteWebDriver.getRemoteWebDriver() : null, browserStackConfig);
        }
      } catch (Throwable t) {
        // Reported at error level on stdout rather than at debug, so accessibility start failures
        // are visible to the user.
        stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", t.toString()));
      }

      try {
        // This return leaves onTestStart entirely; it is the last stage, so nothing is skipped
        // except the reporting.
        if (null == browserStackConfig
            || !testOpsConfig.isBuildAndAuthPresent()
            || !TestHubUtils.shouldProcessEventForTesthub()) {
          return;
        }
        // The same random id is set on the result and mapped to the current thread id, so later
        // code on this thread and this result can refer to one test.
        iTestResult.setAttribute("testAnalyticsId", UUID.randomUUID().toString());
        CurrentTestMap.addToCurrentTestMap(
            (int) Thread.currentThread().getId(),
            iTestResult.getAttribute("testAnalyticsId").toString());

        // For TestNG-run Cucumber sessions, the wrapped result is only stored in
        // CurrentCucumberDataMap and no TestRunStarted event is sent from here.
        if (browserStackConfig.isOBSSupportedTestNGCucumberSession()) {
          CurrentCucumberDataMap.cucumberBeforeTests.set(TestNGUtils.wrap(iTestResult));
        } else {
          listenerService.testStarted(
              TestNGUtils.populateTestDataForBSTestOps(iTestResult, null, "TestRunStarted"));
        }
      } catch (Throwable t) {
        LogReportingAPI.observabilityDebug(
            "\n["
                + Instant.now().toString()
                + "]"
                + "[ TESTHUB ] Exception in populating data for Test Start : "
                + ObservabilityUtilityMethods.getStackTraceAsString(t)
                + "\n",
            false,
            true);
      }
    } catch (Exception ex) {
      logger.debug("Exception in onTestStart: " + UtilityMethods.getStackTraceAsString(ex));
    }
  }

  /**
   * Per-test success: marks the orchestration pass, annotates the session and sets its status to
   * passed, ends the accessibility scan and reports TestRunFinished.
   */
  @Override
  public void onTestSuccess(ITestResult iTestResult) {
    SdkCLI sdkCLI = SdkCLI.getInstance(); 
    if (sdkCLI.isRunning() || sdkCLI.isModuleLoaded(ObservabilityModule.class) || sdkCLI.isModuleLoaded(AccessibilityModule.class)) {
      // The CLI receives LOG_REPORT PRE and POST before TEST POST; orchestration is still told
      // about the pass on this path.
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.PRE, iTestResult);
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, iTestResult);
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, iTestResult);
      orchestrationUtils.testPassed();
      return;
    }
    try {
      if (!UtilityMethods.getBrowserstackEnabled()) {
        return;
      }
      if (null != browserStackConfig && !browserStackConfig.enableTestNGListeners()) {
        return;
      }
      // The pass is counted before any driver work, so it is recorded even if the steps below
      // throw.
      orchestrationUtils.testPassed();
      TestNgCurrentRemoteWebdriver remoteWebDriver =
          BrowserStackDriverMap.getTestNGCurrentThreadDriver();
      // Same fallback lookup by test name as in onTestStart, but only the driver is taken, not its
      // thread id.
      if (null == remoteWebDriver) {
        String absTestName = TestNGUtils.getTestNameFromResult(iTestResult);
        remoteWebDriver = BrowserStackDriverMap.getTestNGCurrentThreadDriver(absTestName);
      }

      try {
        if (iTestResult.getStatus() == ITestResult.SUCCESS
            && browserStackConfig.shouldPatch()
            && remoteWebDriver != null
            && remoteWebDriver.getRemoteWebDriver() != null
            && (browserStackConfig.getFramework() == null || !browserStackConfig.getFramework().contains("cucumber"))) {

          try {
            // ANNOTATE
            if (!isPlaywright && null != browserStackConfig && browserStackConfig.shouldPatch()) {
              AutomationUtils.seleniumAnnotate(
                  browserStackConfig, "passed", "info", remoteWebDriver);
            }
          } catch (Throwable t) {
          }

          // An existing status is kept, so a status already set on this session is not overwritten
          // with "passed".
          if (remoteWebDriver.getSessionStatus() == null) {
            remoteWebDriver.setSessionStatus("passed");
          }
          // REST API STATUS UPDATE
          if (!isPlaywright) {
            AutomationUtils.seleniumStatusRestApi(remoteWebDriver);
          }
        }
      } catch (Throwable t) {
        logger.debug("onTestStart: Exception in setting session name: " + UtilityMethods.getStackTraceAsString(t));
      }

      // Not wrapped in its own try, so an exception here skips the reporting block and lands in
      // the outer catch.
      if (null != browserStackConfig
          && (browserStackConfig.getFramework() == null || !browserStackConfig.getFramework().contains("cucumber")) && isSeleniumInstalled) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(browserStackConfig, TestNGUtils.wrap(iTestResult), remoteWebDriver);
      }

      try {
        if (null == browserStackConfig) {
          return;
        }
        if (testOpsConfig.isBuildAndAuthPresent()) {
          listenerService.testFinished(
              TestNGUtils.populateTestDataForBSTestOps(iTestResult, null, "TestRunFinished"));
          // The sync step is skipped for Playwright; TestRunFinished is sent either way once build
          // and auth are present.
          if (!isPlaywright) {
            ObservabilityUtilityMethods.sendSync(BrowserStackDriverMap.getCurrentActiveDriver(), browserStackConfig);
          }
        } else {
          LogReportingAPI.observabilityDebug("onTestStart: Missing Auth token for TestOps", false, false);
        }
      } catch (Throwable t) {
        LogReportingAPI.observabilityDebug(
            "\n["
                + Instant.now().toString()
                + "]"
                + "[ OBSERVABILITY ] Exception in populating data for Test Success : "
                + ObservabilityUtilityMethods.getStackTraceAsString(t)
                + "\n",
            false,
            true);
      }
    } catch (Throwable t) {
      logger.debug("onTestFailure: Exception in hook: " + UtilityMethods.getStackTraceAsString(t));
    }
  }

  /**
   * Per-test failure: records exception details per platform, sets the session to failed with the
   * reason, ends the accessibility scan, reports TestRunFinished and registers the failed test
   * name with orchestration.
   */
  @Override
  public void onTestFailure(ITestResult iTestResult) {
    SdkCLI sdkCLI = SdkCLI.getInstance(); 
    if (sdkCLI.isRunning() || sdkCLI.isModuleLoaded(ObservabilityModule.class) || sdkCLI.isModuleLoaded(AccessibilityModule.class)) {
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.PRE, iTestResult);
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, iTestResult);
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, iTestResult);
      // The failed-test key is "<class>-<method> ( <params> )", e.g. "com.x.LoginTest-checkLogin (
      // P )" where P is the comma-separated parameter string.
      String absTestName = iTestResult.getTestClass().getName() + '-' + iTestResult.getMethod().getMethodName() + " ( " + TestNGUtils.getCommaSeparatedTestParams(iTestResult) + " )";
      orchestrationUtils.testFailed(absTestName);
      return;
    }
    try {
      if (!UtilityMethods.getBrowserstackEnabled()) {
        return;
      }
      if (null != browserStackConfig && !browserStackConfig.enableTestNGListeners()) {
        return;
      }
      try {
        // Keeps the latest failure message for each test name, grouped by platform index, in the
        // config's exception-details map.
        if (browserStackConfig.shouldPatch() && (browserStackConfig.getFramework() == null || !browserStackConfig.getFramework().contains("cucumber"))) {
          String testName = iTestResult.getTestClass().getName() + '-' + iTestResult.getMethod().getMethodName();
          // A missing or non-numeric platform parameter throws here; the empty catch then skips
          // the detail recording and the hook carries on.
          Integer platform =
              Integer.valueOf(iTestResult.getTestClass().getXmlTest().getParameter("platform"));
          HashMap<String, String> platformSpecificExceptionDetails;
          // The per-platform map is fetched or created, then put back, so a newly created map is
          // stored for later failures.
          if ((platformSpecificExceptionDetails = browserStackConfig.getExceptionDetails().get(platform)) == null) {
            platformSpecificExceptionDetails = new HashMap<>();
          }
          // Uses the throwable's message, or its toString when the message is null, and flattens
          // newlines, e.g. "expected 1\nbut 2" becomes "expected 1 but 2".
          platformSpecificExceptionDetails.put(testName, Objects.toString(iTestResult.getThrowable().getMessage(), iTestResult.getThrowable().toString()).replaceAll("\n", " "));
          browserStackConfig.getExceptionDetails().put(platform, platformSpecificExceptionDetails);
        }
      } catch (Exception ex) {}

      TestNgCurrentRemoteWebdriver remoteWebDriver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
      if (null == remoteWebDriver) {
        remoteWebDriver = BrowserStackDriverMap.getTestNGCurrentThreadDriver(TestNGUtils.getTestNameFromResult(iTestResult));
      }

      try {
        // Unlike the success path, the status is set to "failed" whatever was set before, and the
        // reason is added to the session's error messages.
        if (iTestResult.getStatus() == ITestResult.FAILURE
            && browserStackConfig.shouldPatch()
            && remoteWebDriver != null
            && remoteWebDriver.getRemoteWebDriver() != null
            && (browserStackConfig.getFramework() == null || !browserStackConfig.getFramework().contains("cucumber"))) {

          String reason =
              Objects.toString(iTestResult.getThrowable().getMessage(), iTestResult.getThrowable().toString()).replaceAll("\n", " ");
          // e.g. a reason "element not found" gives the annotation "failed - element not found",
          // logged at error level.
          String annotationData = "failed - " + reason;

          remoteWebDriver.addSessionErrorMessage(reason);

          remoteWebDriver.setSessionStatus("failed");

          try {
            if (!isPlaywright && null != browserStackConfig && browserStackConfig.shouldPatch()) {
              // ANNOTATE
              AutomationUtils.seleniumAnnotate(
                  browserStackConfig, annotationData, "error", remoteWebDriver);
            }
          } catch (Throwable t) {
            logger.debug(
                "onTestFailure: Exception in annotating: " + UtilityMethods.getStackTraceAsString(t));
          }

          if (!isPlaywright) {
            AutomationUtils.seleniumStatusRestApi(remoteWebDriver);
          }
        }
      } catch (Throwable t) {
        logger.debug(
            "onTestFailure: Exception in setting session status: " + UtilityMethods.getStackTraceAsString(t));
      }

      if (null != browserStackConfig
          && (browserStackConfig.getFramework() == null || !browserStackConfig.getFramework().contains("cucumber")) && isSeleniumInstalled) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(browserStackConfig, TestNGUtils.wrap(iTestResult), remoteWebDriver);
      }

      try {
        if (null != browserStackConfig) {
          if (testOpsConfig.isBuildAndAuthPresent()) {
            listenerService.testFinished(TestNGUtils.populateTestDataForBSTestOps(iTestResult, null, "TestRunFinished"));
            ObservabilityUtilityMethods.sendSync(BrowserStackDriverMap.getCurrentActiveDriver(), browserStackConfig);
          } else {
            LogReportingAPI.observabilityDebug("onTestFailure: Missing Auth token for TestOps", false, false);
          }
        }
      } catch (Throwable t) {
        LogReportingAPI.observabilityDebug(
            "\n["
                + Instant.now().toString()
                + "]"
                + "[ OBSERVABILITY ] Exception in populating data for Test Failure : "
                + ObservabilityUtilityMethods.getStackTraceAsString(t)
                + "\n",
            false,
            true);
      }

      // Built with the same format as on the CLI path; it is reached only if nothing above threw
      // past its own catch.
      String absTestName =
          iTestResult.getTestClass().getName()
              + '-'
              + iTestResult.getMethod().getMethodName()
              + " ( "
              + TestNGUtils.getCommaSeparatedTestParams(iTestResult)
              + " )";
      orchestrationUtils.testFailed(absTestName);
    } catch (Throwable t) {
      logger.debug("onTestFailure: Exception in hook: " + UtilityMethods.getStackTraceAsString(t));
    }
  }

  /**
   * End of a <test> context: sends capped instrumentation, quits the thread's driver, then, for
   * test-ops sessions, reports disabled tests and any before-hooks still waiting for a finish
   * event. There is no CLI branch here.
   */
  @Override
  public void onFinish(
      ITestContext iTestContext) {
    try {
      // Post-increment compares the old count, so the event is sent for the first MAX calls across
      // all instances. Because of the &&, the counter does not advance while the config is null.
      // This runs before the enabled check.
      if (null != browserStackConfig && instrumentationEventCount++ < Constants.MAX_NUMBER_OF_ADDITIONAL_INSTRUMENTATION_EVENTS) {
        FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false, "onFinish");
      }
      if (!UtilityMethods.getBrowserstackEnabled())  {
        return;
      }
      if (null != browserStackConfig && !browserStackConfig.enableTestNGListeners()) {
        return;
      }

      try {
        // Quit the current thread's driver; never done for Playwright
        TestNgCurrentRemoteWebdriver remoteWebDriver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
        // Quitting is skipped for Playwright, and any exception from quitting is ignored.
        if (!isPlaywright && remoteWebDriver != null) {
          remoteWebDriver.quitWebDriver();
        }
      } catch (Exception e) {
      }

      // Everything below applies only to test-ops sessions; a null config also stops here.
      if (null == browserStackConfig || !browserStackConfig.isTestOpsSession()) {
        return;
      }
      if (testOpsConfig.isBuildAndAuthPresent()) {
        // Excluded methods that are real tests and are disabled are each reported as finished;
        // each send has its own catch so one failure does not stop the rest.
        iTestContext
            .getExcludedMethods()
            .stream()
            .filter(ITestNGMethod::isTest)
            .filter(
                o -> {
                  if (o.getEnabled()) {
                    return false;
                  }
                  return true;
                })
            .forEach(
                (ITestNGMethod methodResult) -> {
                  try {
                    listenerService.testFinished(
                        TestNGUtils.reportDisabledTests(iTestContext, methodResult));
                  } catch (Throwable t) {
                    LogReportingAPI.observabilityDebug(
                        "onFinish: Exception in sending test finished: "
                            + UtilityMethods.getStackTraceAsString(t),
                        false,
                        true);
                  }
                });

        // Processing missed beforeHooks
        try {
          // Before-hooks are grouped by running platform index; those still listed here never had
          // their HookRunFinished event sent.
          List<IInvokedMethodWrapper> beforeHooks =
              CurrentTestMap.getBeforeHooksMap()
                  .get(UtilityMethods.getRunningPlatformIndex());
          if (beforeHooks != null && !beforeHooks.isEmpty()) {
            beforeHooks.forEach(
                (IInvokedMethodWrapper methodWrapper) -> {
                  ITestResult testResult = TestNGUtils.unwrap(methodWrapper).getTestResult();
                  // The mapping attribute is cleared on the hook's result before the finish
                  // payload is built from it.
                  testResult.setAttribute("testUUIDMapped", null);
                  ITestNGMethod beforeMethod = TestNGUtils.unwrap(methodWrapper).getTestMethod();
                  try {
                    listenerService.hookFinished(
                        TestNGUtils.populateTestDataForBSTestOps(
                            testResult, beforeMethod, "HookRunFinished"));
                  } catch (Throwable t) {
                    LogReportingAPI.observabilityDebug(
                        "\n["
                            + Instant.now().toString()
                            + "]"
                            + "[ OBSERVABILITY ] Exception in sending data for pending HookRunFinished for "
                            + beforeMethod.getMethodName(),
                        false,
                        true);
                  }
                });
            // The platform's entry is removed after flushing, so a later onFinish on the same
            // platform does not resend these hooks.
            CurrentTestMap.removeFromBeforeHooksMap(
                UtilityMethods.getRunningPlatformIndex());
          }
        } catch (Exception ex) {
          logger.debug(
              "Error sending pending HookRunFinished " + UtilityMethods.getStackTraceAsString(ex));
        }

      } else {
        LogReportingAPI.observabilityDebug("onFinish: Missing Auth token for TestOps", false, false);
      }
    } catch (Exception ex) {
      LogReportingAPI.observabilityDebug(
          "\n["
              + Instant.now().toString()
              + "]"
              + "[ OBSERVABILITY ] Exception in populating data for Test Disabled : "
              + ObservabilityUtilityMethods.getStackTraceAsString(ex)
              + "\n",
          false,
          true);
    }
  }

  /**
   * Per-test skip: for test-ops sessions that are not reruns, reports TestRunSkipped and syncs
   * non-Playwright drivers; no orchestration call is made for skips.
   */
  @Override
  public void onTestSkipped(ITestResult iTestResult) {
    SdkCLI sdkCLI = SdkCLI.getInstance(); 
    if (sdkCLI.isRunning() || sdkCLI.isModuleLoaded(ObservabilityModule.class) || sdkCLI.isModuleLoaded(AccessibilityModule.class)) {
      // The CLI gets the same LOG_REPORT and TEST POST sequence as on pass and fail.
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.PRE, iTestResult);
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, iTestResult);
      sdkCLI.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, iTestResult);
      return;
    }
    try {
      if (!UtilityMethods.getBrowserstackEnabled()) {
        return;
      }
      if (null != browserStackConfig && !browserStackConfig.enableTestNGListeners()) {
        return;
      }
      if (null != browserStackConfig && !browserStackConfig.isTestOpsSession()) {
        return;
      }
      // Skips raised during an orchestration rerun are not reported.
      if (orchestrationUtils.isTestRerun()) {
        return;
      }
      try {
        // Also covers a null config, which the check above lets through.
        if (null == browserStackConfig || !browserStackConfig.isTestOpsSession()) {
          return;
        }
        if (testOpsConfig.isBuildAndAuthPresent()) {
          listenerService.testFinished(
              TestNGUtils.populateTestDataForBSTestOps(iTestResult, null, "TestRunSkipped"));
          if (!isPlaywright) {
            ObservabilityUtilityMethods.sendSync(BrowserStackDriverMap.getCurrentActiveDriver(), browserStackConfig);
          }
        } else {
          LogReportingAPI.observabilityDebug(
              "onTestSkipped: Missing Auth token for TestOps", false, false);
        }
      } catch (Throwable t) {
        LogReportingAPI.observabilityDebug(
            "\n["
                + Instant.now().toString()
                + "]"
                + "[ OBSERVABILITY ] Exception in populating data for Test Skipped : "
                + ObservabilityUtilityMethods.getStackTraceAsString(t)
                + "\n",
            false,
            true);
      }
    } catch (Throwable t) {
      logger.debug(
          "Exception in onTestSkipped: " + UtilityMethods.getStackTraceAsString(t));
    }
  }
}
