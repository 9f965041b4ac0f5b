/*
 * Intercepts RemoteWebDriver session start, command execution and quit. When the CLI is running,
 * each interception reports PRE and POST events to the CLI's automation framework. Otherwise,
 * session start records the driver in the per-thread driver map, commands may trigger an
 * accessibility scan, and quit finishes session processing for the thread's current driver.
 * Bookkeeping errors are logged at debug and never stop the driver call itself.
 */
package com.browserstack.agent;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;

import java.util.HashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.DriverCommand;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;

/**
 * Woven into RemoteWebDriver at load time (META-INF/aop.xml): hands driver creation, commands and quit
 * to the CLI's automation framework, or, on the legacy path, to the TestNG listeners' driver map.
 */
@Aspect
public class SeleniumAspect {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumAspect.class);

  /**
   * A null result selects the legacy path; every advice checks this first.
   */
  private static AutomationFramework framework() {
    SdkCLI sdkCLI = SdkCLI.getInstance();
    return sdkCLI.isRunning() ? sdkCLI.getAutomationFramework() : null;
  }

  /**
   * Builds an event payload from one named value plus the hook label, e.g. data("caps", c, "PRE")
   * gives {caps=c, hook=PRE}.
   */
  private static HashMap<String, Object> data(String key, Object value, String hook) {
    HashMap<String, Object> data = new HashMap<>();
    data.put(key, value);
    data.put("hook", hook);
    return data;
  }

  /**
   * Catches Throwable so that a failing tracker never breaks the user's driver call.
   */
  private static void track(AutomationFramework framework, AutomationFrameworkState state, HookState hook, HashMap<String, Object> data) {
    try {
      framework.trackEvent(state, hook, data);
    } catch (Throwable t) {
      logger.debug("track: {} {} failed {}", state, hook, UtilityMethods.getStackTraceAsString(t));
    }
  }

  @Around("execution(void org.openqa.selenium.remote.RemoteWebDriver.startSession(org.openqa.selenium.Capabilities))")
  public Object aroundStartSession(ProceedingJoinPoint joinPoint) throws Throwable {
    RemoteWebDriver driver = (RemoteWebDriver) joinPoint.getThis();
    AutomationFramework framework = framework();
    if (framework == null) {
      // On the legacy path the session starts first, so the session id already exists when the
      // driver is recorded under the current thread id.
      Object result = joinPoint.proceed();
      try {
        Integer threadId = UtilityMethods.getCurrentThreadId();
        BrowserStackDriverMap.addToDriverMap(threadId, new TestNgCurrentRemoteWebdriver(
            driver, threadId, String.valueOf(driver.getSessionId()), null, null, null));
      } catch (Throwable t) {
        logger.debug("aroundStartSession: {}", UtilityMethods.getStackTraceAsString(t));
      }
      return result;
    }
    // The PRE event carries the caller's original capabilities, before the framework can supply
    // replacements.
    track(framework, AutomationFrameworkState.CREATE, HookState.PRE, data("caps", joinPoint.getArgs()[0], "PRE"));
    Capabilities caps = (Capabilities) framework.getDriverCaps();
    // Capabilities returned by the framework replace the caller's argument; null keeps the
    // original.
    Object result = caps != null ? joinPoint.proceed(new Object[] {caps}) : joinPoint.proceed();
    track(framework, AutomationFrameworkState.CREATE, HookState.POST, data("driver", driver, "POST"));
    return result;
  }

  @Around("call(org.openqa.selenium.remote.Response org.openqa.selenium.remote.CommandExecutor.execute(org.openqa.selenium.remote.Command))"
      + " && within(org.openqa.selenium.remote.RemoteWebDriver)")
  public Object aroundExecute(ProceedingJoinPoint joinPoint) throws Throwable {
    Command command = (Command) joinPoint.getArgs()[0];
    AutomationFramework framework = framework();
    // New-session commands pass straight through, untracked and unscanned, since
    // aroundStartSession already reports session creation.
    if (DriverCommand.NEW_SESSION.equals(command.getName())) {
      return joinPoint.proceed();
    }
    if (framework == null) {
      // A scan runs before the command, and only once the accessibility scripts supply a
      // commands-to-wrap list.
      if (Scripts.getInstance().getCommandsToWrap() != null) {
        AccessibilityUtils.performScan(command.getName());
      }
      return joinPoint.proceed();
    }
    track(framework, AutomationFrameworkState.EXECUTE, HookState.PRE, data("command", command, "PRE"));
    Response response = (Response) joinPoint.proceed();
    HashMap<String, Object> post = data("command", command, "POST");
    // Screenshot commands with a non-null value also send the screenshot string and an
    // isScreenshot marker in the POST event.
    if (DriverCommand.SCREENSHOT.equals(command.getName()) && response != null && response.getValue() != null) {
      post.put("isScreenshot", "true");
      post.put("screenshot", response.getValue().toString());
    }
    track(framework, AutomationFrameworkState.EXECUTE, HookState.POST, post);
    return response;
  }

  @Around("execution(void org.openqa.selenium.remote.RemoteWebDriver.quit())")
  public Object aroundQuit(ProceedingJoinPoint joinPoint) throws Throwable {
    RemoteWebDriver driver = (RemoteWebDriver) joinPoint.getThis();
    AutomationFramework framework = framework();
    // Only a PRE event is sent for quit; no POST quit event follows.
    if (framework != null) {
      track(framework, AutomationFrameworkState.QUIT, HookState.PRE, data("driver", driver, "PRE"));
    }
    try {
      // The map is keyed by thread, so only this thread's current driver is finished, and only if
      // it is this same instance with a live session.
      if (framework == null && driver.getSessionId() != null) {
        TestNgCurrentRemoteWebdriver current = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
        if (current != null && current.getRemoteWebDriver() == driver) {
          current.updateSessionName(current.getSessionName());
          current.updateStatus();
          current.quitSessionProcessing();
        }
      }
    } catch (Throwable t) {
      logger.debug("aroundQuit: {}", UtilityMethods.getStackTraceAsString(t));
    }
    // The real quit always runs after the bookkeeping, even when that bookkeeping threw.
    return joinPoint.proceed();
  }
}
