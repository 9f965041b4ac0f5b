/*
 * Selenium adapter that turns WebDriver command hook calls into framework events. trackEvent drops
 * commands carrying a non-null "script" parameter. It then makes sure an
 * AutomationFrameworkInstance exists for the current instance name, creating one on a PRE hook in
 * the NONE or CREATE state. It stores that instance in the data map and dispatches through
 * runHooks. The class also holds the hub URL and per-platform capabilities, passes session name
 * and status to SeleniumMethodUtils, and offers static checks for BrowserStack executor and
 * accessibility script commands.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumFramework extends AutomationFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(
        SeleniumFramework.class
    );

    /**
     * Public and mutable; getOptimalHubUrl and setOptimalHubUrl read and replace this same field.
     */
    public String browserstackHubUrl;
    public String platformIndex;
    public Object options;
    /**
     * Capabilities keyed by platform index. getDriverCaps reads with the running platform index,
     * so caps stored under index 2 are visible only where getRunningPlatformIndex returns 2.
     */
    private final ConcurrentHashMap<Integer, Object> driverCapsByPlatform =
        new ConcurrentHashMap<>();

    public SeleniumFramework(
        String frameworkName,
        String frameworkVersion,
        String platformIndex,
        String browserstackHubUrl
    ) {
        super(frameworkName, frameworkVersion);
        this.platformIndex = platformIndex;
        this.browserstackHubUrl = browserstackHubUrl;
    }

    /**
     * Only the NONE and CREATE states may create an instance; every state then reads whatever is
     * tracked for the current instance name. The result may be null.
     */
    private AutomationFrameworkInstance resolveInstance(
        AutomationFrameworkState automationFrameworkState,
        HookState hookState,
        HashMap<String, Object> data
    ) {

        logger.debug(
            "resolveInstance: resolving instance for AutomationFrameworkInstance={} HookState={}",
            automationFrameworkState,
            hookState
        );
        // The check sits inside the try, so a null state (NullPointerException on equals) or any
        // failure while tracking is logged and swallowed, and the lookup below still runs.
        try {
            if (
                automationFrameworkState.equals(AutomationFrameworkState.NONE) ||
                automationFrameworkState.equals(
                    AutomationFrameworkState.CREATE
                )
            ) {
                trackSeleniumTest(
                    automationFrameworkState,
                    UtilityMethods.getCurrentInstanceName(),
                    data
                );
            }
        } catch (Throwable t) {
            logger.error(
                "resolveInstance: Unable to resolve instance automationFrameworkState={} hookState={}, exception={}",
                automationFrameworkState,
                hookState,
                UtilityMethods.getStackTraceAsString(t)
            );
        }

        return getTrackedInstance();
    }

    @Override
    public void trackEvent(
        AutomationFrameworkState automationFrameworkState,
        HookState hookState,
        HashMap<String, Object> data
    ) {
        // getOrDefault with a null default makes instanceof false for a missing key or a
        // non-Command value, so those events go on. A Command whose parameters hold a non-null
        // "script" returns before any logging, instance resolution or hooks. data must be
        // non-null.
        if (data.getOrDefault("command", null) instanceof Command) {
            Command command = (Command) data.get("command");
            if (
                command.getParameters().getOrDefault("script", null) != null
            ) {
                return; // script commands are not tracked
            }
        }

        logger.debug(
            "trackEvent: automationFrameworkState={} hookState={}",
            automationFrameworkState,
            hookState
        );

        super.trackEvent(automationFrameworkState, hookState, data);

        AutomationFrameworkInstance instance = resolveInstance(
            automationFrameworkState,
            hookState,
            data
        );
        // Without an instance no hooks run for this event; it is only logged.
        if (instance == null) {
            logger.warn(
                "trackEvent: unable to find instance, automationFrameworkState={} hookState={} args={}",
                automationFrameworkState,
                hookState,
                data
            );
            return;
        }

        // Mutates the caller's map so observers can read the resolved instance under "instance".
        data.put("instance", instance);

        Event event = new Event();
        event.setData(data);

        runHooks(instance, automationFrameworkState, hookState, event);
    }

    /**
     * Creates and registers an instance only when data maps "hook" to "PRE". Any other value only
     * logs, so later states reuse the instance created at PRE. A PRE for an already tracked
     * context replaces the previous instance.
     */
    public void trackSeleniumTest(
        AutomationFrameworkState automationFrameworkState,
        String target,
        HashMap<String, Object> data
    ) {
        TrackedContext context = TrackedInstance.createContext(target);
        logger.debug(
            "trackSeleniumTest: testFrameworkState={} target={}",
            automationFrameworkState,
            target
        );

        if (data.getOrDefault("hook", "").equals("PRE")) {
            setTrackedInstance(
                context,
                new AutomationFrameworkInstance(
                    context,
                    getAutomationFrameworkName(),
                    getAutomationFrameworkVersion(),
                    automationFrameworkState
                )
            );
        }

        logger.info(
            "trackSeleniumTest: saved instance contextId={} target={} instances={}",
            context.getId(),
            target,
            getInstances().keySet()
        );
    }

    @Override
    public void markSessionName(Object driver, String testName) {
        // The driver must be a WebDriver; any other object throws ClassCastException at the cast.
        SeleniumMethodUtils.markSessionName(testName, (WebDriver) driver);
    }

    @Override
    public void markSessionStatus(Object driver, String status, String reason) {
        SeleniumMethodUtils.markSessionStatus(
            status,
            reason,
            (WebDriver) driver
        );
    }

    @Override
    public String getOptimalHubUrl() {
        return this.browserstackHubUrl;
    }

    @Override
    public void setOptimalHubUrl(String hubUrl) {
        this.browserstackHubUrl = hubUrl;
    }

    @Override
    public void setDriverCaps(Integer index, Object caps) {
        driverCapsByPlatform.put(
            index,
            caps
        );
    }

    @Override
    public Object getDriverCaps() {
        // Returns null when no capabilities were stored for the current platform index.
        return driverCapsByPlatform.get(
            UtilityMethods.getRunningPlatformIndex()
        );
    }

    /**
     * Exact, case-sensitive match; a null command name throws NullPointerException.
     */
    public static boolean isExecuteRequest(String commandName) {
        return commandName.equals("execute");
    }

    public static boolean isBrowserstackScriptCommand(Command command) {
        if (command == null) {
            logger.debug("Browserstack Command is null");
            return false;
        }

        String commandName = command.getName();

        // The name must both equal "execute" and, lower-cased, equal
        // AutomationFrameworkConstants.COMMAND_W3C_EXECUTE_SCRIPT before the script is inspected.
        if (
            isExecuteRequest(commandName) &&
            AutomationFrameworkConstants.COMMAND_W3C_EXECUTE_SCRIPT.equals(
                commandName.toLowerCase()
            )
        ) {
            if (command.getParameters().containsKey("script")) {
                // The script parameter is cast to a Map; a parameter of another type throws
                // ClassCastException.
                Map<String, Object> scriptObject =
                    (Map<String, Object>) command.getParameters().get("script");
                // True when the marker key is present, whatever its value; for example a script
                // map {browserstack_executor: null} still counts.
                return (
                    scriptObject.containsKey("browserstack_executor") == true
                );
            }
            return false;
        } else {
            return (false);
        }
    }

    /**
     * Same checks as isBrowserstackScriptCommand, but it looks for the accessibility marker key in
     * the script map.
     */
    public static boolean isAccessibilityScriptCommand(Command command) {
        if (command == null) {
            logger.debug("Browserstack Command is null");
            return false;
        }

        String commandName = command.getName();

        if (
            isExecuteRequest(commandName) &&
            AutomationFrameworkConstants.COMMAND_W3C_EXECUTE_SCRIPT.equals(
                commandName.toLowerCase()
            )
        ) {
            if (command.getParameters().containsKey("script")) {
                Map<String, Object> scriptObject =
                    (Map<String, Object>) command.getParameters().get("script");
                return (
                    scriptObject.containsKey(
                        "browserstack_accessibility_automation_script"
                    ) ==
                    true
                );
            }
            return false;
        } else {
            return (false);
        }
    }

    @Override
    public boolean isBrowserstackHubUrl(Object webDriver) {
        // The driver must be a RemoteWebDriver; the decision rests only on its remote server URL
        // as judged by FrameworkUtils.
        RemoteWebDriver remoteDriver = (RemoteWebDriver) webDriver;
        String remoteUrl = ObservabilitySeleniumUtilityMethods.getRemoteServerURL(
            remoteDriver
        );
        return (FrameworkUtils.isBrowserstackHubUrl(remoteUrl));
    }
}
