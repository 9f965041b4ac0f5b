/*
 * JVM agent entry point; it does nothing unless the SDK is enabled. premain registers AspectJ
 * load-time weaving, bootstraps the CLI, and then takes one of two paths. If the CLI is running,
 * it sets up the CLI's frameworks; otherwise it may launch a legacy TestHub build, whose build id
 * and token go into the shared Config singleton. A shutdown hook then flushes the Listener and
 * stops the CLI, timing that cleanup.
 */
package com.browserstack.agent;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.lang.instrument.Instrumentation;

/**
 * The SDK's start: {@code -javaagent:<sdk jar>} weaves the Selenium hooks, starts the CLI session and, when the CLI
 * does not run, the TestHub build of the legacy path; at exit it stops the CLI and sends what is left.
 */
public class BrowserstackAgent {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserstackAgent.class);

  public static void premain(String args, Instrumentation instrumentation) {
    // When disabled, nothing is woven and no shutdown hook is registered.
    if (!UtilityMethods.getBrowserstackEnabled()) {
      return;
    }
    // Weaving is registered before anything else, so that classes such as RemoteWebDriver are
    // woven when they first load.
    org.aspectj.weaver.loadtime.Agent.premain(args, instrumentation);
    SdkCLI.bootstrap();
    SdkCLI sdkCLI = SdkCLI.getInstance();
    // Only one path is taken: the legacy build starts only when the CLI is not running and TestHub
    // should process events.
    if (sdkCLI.isRunning()) {
      sdkCLI.setupTestFramework();
      sdkCLI.setupAutomationFramework();
    } else if (TestHubUtils.shouldProcessEventForTesthub()) {
      startLegacyBuild();
    }
    Runtime.getRuntime().addShutdownHook(new Thread(BrowserstackAgent::cleanup));
  }

  private static void startLegacyBuild() {
    try {
      // Any failure, including a missing key or a bad cast in the response, is logged and
      // swallowed, so the test run still starts.
      JSONObject build = RequestUtils.launchBuild(TestHubUtils.launchBuildPayload(BrowserStackConfig.getInstance().getFramework()));
      Config config = Config.getInstance();
      config.setBuildHashedId((String) build.get("build_hashed_id"));
      config.setAuthToken((String) build.get("jwt"));
      JSONObject accessibility = (JSONObject) build.get("accessibility");
      // Accessibility scripts are read only when the response's success is the boolean true; a
      // null or false value leaves them unset.
      if (accessibility != null && Boolean.TRUE.equals(accessibility.get("success"))) {
        JSONObject options = (JSONObject) accessibility.get("options");
        Scripts.getInstance().parseFromJSON(options);
        Scripts.getInstance().toJSON(options);
      }
    } catch (Throwable t) {
      logger.error("startLegacyBuild: {}", UtilityMethods.getStackTraceAsString(t));
    }
  }

  private static void cleanup() {
    Listener.getInstance().flush();
    // The random suffix keeps this cleanup's start and end marks apart from any other SDK_CLEANUP
    // measurement.
    String label = MeasureAspect.getRandomizedLabel(Events.SDK_CLEANUP.toString());
    PerformanceTester.mark(label + ":start");
    SdkCLI.getInstance().stop();
    PerformanceTester.end(Events.SDK_CLEANUP.toString(), label + ":start", label + ":end", true, null, null);
  }
}
