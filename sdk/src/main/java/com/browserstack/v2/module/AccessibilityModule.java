/*
 * Constructing the module subscribes it to TEST PRE, TEST POST and driver EXECUTE PRE, so creating
 * it is what turns these scans on. Each hook pairs a test instance with the driver instance the
 * automation framework tracks, then calls AccessibilityUtils. performScanForCli handles test start
 * and wrapped commands, gated by shouldScan. finishScanningForCli handles test end and receives
 * shouldScan as a flag instead. runAccessibilityScan is the on-demand entry, which scans and then
 * fetches the results.
 */
package com.browserstack.v2.module;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.TestNgFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Accessibility scans of the running test's pages, with the scripts the CLI gave (Scripts.parseFromJSONForCLI):
 * at test start, before each command the scripts say to wrap, and at test end, which also saves the results.
 */
public class AccessibilityModule extends BaseModule {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityModule.class);
    public static String MODULE_NAME = AccessibilityModule.class.getSimpleName();

    public AccessibilityModule() {
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.POST, this::onAfterTest);
        AutomationFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.PRE, this::onBeforeExecute);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    public void onBeforeTest(Event event) {
        // Scans with no method name, using the driver from
        // AutomationFramework.getTrackedInstance(); with no such driver, nothing happens.
        scan((TestFrameworkInstance) event.getData().get("instance"), driver(AutomationFramework.getTrackedInstance()), null);
    }

    public void onBeforeExecute(Event event) {
        Command command = (Command) event.getData().get("command");
        Scripts scripts = Scripts.getInstance();
        // Only commands named by the CLI's scripts trigger a scan, and that scan's method is the
        // command name.
        if (command == null || scripts.getCommandsToWrap() == null || !scripts.shouldWrapCommand(command.getName())) {
            return;
        }
        // The test is the CLI framework's current test, not one from the event, so a command run
        // outside any test finds no test and scan returns.
        scan(SdkCLI.getInstance().getTestFramework().getCurrentTestInstance(),
                driver((AutomationFrameworkInstance) event.getData().get("instance")), command.getName());
    }

    public void onAfterTest(Event event) {
        TestFrameworkInstance test = (TestFrameworkInstance) event.getData().get("instance");
        RemoteWebDriver driver = driver(AutomationFramework.getTrackedInstance());
        // The end step is not gated by shouldScan here; the scope check is passed on as
        // finishScanningForCli's first argument instead.
        if (test == null || driver == null) {
            logger.debug("onAfterTest: no test or driver to finish the accessibility scan");
            return;
        }
        String testUuid = testUuid(test);
        AccessibilityUtils.finishScanningForCli(shouldScan(test), testUuid, driver,
                AccessibilityUtilityMethods.getParamsForScan(null, testUuid), AccessibilityUtilityMethods.isAppAccessibilityEnabled());
    }

    // scans the page, then returns what the getResults / getResultsSummary script gives
    public Object runAccessibilityScan(String methodName, WebDriver driver) {
        // The scan is skipped when there is no current test or the scope excludes it, yet the
        // result script still runs. A driver that is not a RemoteWebDriver makes the cast throw to
        // the caller.
        scan(SdkCLI.getInstance().getTestFramework().getCurrentTestInstance(), (RemoteWebDriver) driver, methodName);
        return AccessibilityUtils.runWebAccessibilityResultScript(methodName, (RemoteWebDriver) driver);
    }

    private void scan(TestFrameworkInstance test, RemoteWebDriver driver, String method) {
        // Nothing runs without a test, without a RemoteWebDriver, or when the test is out of
        // scope.
        if (test == null || driver == null || !shouldScan(test)) {
            return;
        }
        String testUuid = testUuid(test);
        AccessibilityUtils.performScanForCli(driver, testUuid, method, AccessibilityUtilityMethods.getParamsForScan(method, testUuid),
                AccessibilityUtilityMethods.isAppAccessibilityEnabled());
    }

    private static RemoteWebDriver driver(AutomationFrameworkInstance instance) {
        Object driver = instance == null ? null : instance.getDriver();
        // A driver that is not a RemoteWebDriver is treated as no driver.
        return driver instanceof RemoteWebDriver ? (RemoteWebDriver) driver : null;
    }

    private static String testUuid(TestFrameworkInstance test) {
        // String.valueOf turns a missing UUID into the text "null".
        return String.valueOf(TestFramework.getState(test, TestFrameworkConstants.KEY_TEST_UUID, null));
    }

    // the test is in the accessibilityOptions' testing scope (its name and TestNG groups)
    @SuppressWarnings("unchecked")
    private static boolean shouldScan(TestFrameworkInstance test) {
        HashMap<String, Object> scenario = new HashMap<>();
        // The scenario name is class.method, e.g. "com.x.LoginTest.login"; a suite without these
        // values gives just ".".
        scenario.put("scenarioName", TestFramework.getState(test, TestNgFramework.KEY_TEST_CLASS, "") + "."
                + TestFramework.getState(test, TestNgFramework.KEY_TEST_METHOD, ""));
        // The tags are the TestNG groups stored by TestNgFramework.describe; an instance without
        // them gets an empty list.
        List<String> tags = (List<String>) TestFramework.getState(test, TestNgFramework.KEY_TEST_TAGS, Collections.emptyList());
        return AccessibilityUtilityMethods.shouldScanTestForAccessibility(BrowserStackConfig.getInstance(), scenario, tags);
    }
}
