/*
 * Starts and ends accessibility scans around WebDriver test runs for TestNG, Cucumber and
 * TestData-based flows. The start methods check that the config enables an accessibility session,
 * that the driver has a live session, and that it is a desktop browser or an Android device at
 * version 11 or above. They record whether to scan in the thread's Context, in test result
 * attributes, in a Cucumber container, or in a per-thread map from scenario name to "started". The
 * end methods read that state back and call finishScanning, which runs a last scan and, for web
 * sessions, runs the save-results script in the browser with the current test run ids. Most errors
 * are caught and logged.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Context;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.ITestResultWrapper;
import com.browserstack.testOps.TestData;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.remote.RemoteWebDriver;

public class AccessibilitySeleniumUtilityMethods {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilitySeleniumUtilityMethods.class);
    /**
     * Logger named for user-visible output; many messages go to both this and the class logger.
     */
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

    private static String fileSeparator = File.separator;
    /**
     * Keyed by thread id, each value mapping a scenario name to "started"; written by
     * persistScanningInfo and read by the TestData variant of onAccessibilityScanEnd, and nothing
     * in this class removes entries.
     */
    private static Map<Long, HashMap<String, String>> scanStatusByThread = new ConcurrentHashMap<Long, HashMap<String, String>>();

    /**
     * A session is active when the driver reports a session id, or else when the capabilities,
     * passed through PopulateCaps, carry a remote session id; a null driver is inactive.
     */
    private static Boolean hasActiveSession(RemoteWebDriver driver) {
        if (driver == null) {
            return false;
        }
        if (driver.getSessionId() != null) {
            return true;
        }

        JSONObject platformDetails = ObservabilitySeleniumUtilityMethods.PopulateCaps(driver.getCapabilities().asMap());
        if(platformDetails != null && platformDetails.get("webdriver.remote.sessionid") != null) {
            return true;
        }
        return false;
    }

    /**
     * This overload sends the compatibility warnings to stdout as well.
     */
    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver) {
        return isDriverCompatibleForAccessibility(driver, true);
    }

    /**
     * For app accessibility only the Android version check applies; for web, headless mode fails,
     * any deviceName capability fails, and otherwise the browser check on the fetched platform
     * details decides; any Throwable gives false.
     */
    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver, Boolean logToStdout) {
        try{
            if (BrowserStackConfig.getInstance().isAppAccessibilityEnabled()) {
                Boolean isValidAppA11yDevice = validateAppA11yPlatform(driver);
                if(!isValidAppA11yDevice && logToStdout) {
                    stdoutLogger.warn(String.format("App Accessibility Automation tests are supported on OS version %s and above for Android devices.", "11.0"));
                    logger.warn(String.format("App Accessibility Automation tests are supported on OS version %s and above for Android devices.", "11.0"));
                }
                return isValidAppA11yDevice;
            }
            JSONObject platformDetails = fetchPlatformDetails(driver);
            Boolean isRunningOnHeadless = AccessibilityUtilityMethods.isSessionOpenInHeadlessMode(logToStdout);

            if (isRunningOnHeadless) {
                return false;
            }

            Boolean isValidA11yPlatform = true;
            // String.valueOf turns an absent capability into the text "null", so this tests
            // whether deviceName is set.
            if (!String.valueOf(driver.getCapabilities().getCapability("deviceName")).equals("null")) {
                if(logToStdout) {
                    stdoutLogger.warn("Accessibility Automation will run only on Desktop browsers.");
                    logger.warn("Accessibility Automation will run only on Desktop browsers.");
                }
                isValidA11yPlatform = false;
            }

            return isValidA11yPlatform && AccessibilityUtilityMethods.isBrowserCompatibleForAlly(platformDetails, logToStdout);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Non-Android platforms and Android without a version pass; the major version is the text
     * before the first dot, so "10.0" gives 10 and fails while "11" passes, and a non-numeric
     * version throws to the caller.
     */
    public static Boolean validateAppA11yPlatform(RemoteWebDriver driver) {
        Capabilities caps = driver.getCapabilities();
        if(caps.getCapability("platformName") != null && String.valueOf(caps.getCapability("platformName")).equalsIgnoreCase("android")) {
            // The appium-prefixed capability is preferred over the plain platformVersion.
            Object platformVersion = caps.getCapability("appium:platformVersion") != null ? caps.getCapability("appium:platformVersion") : caps.getCapability("platformVersion");
            if(platformVersion != null && Integer.valueOf(platformVersion.toString().split("\\.")[0]) < 11) {
                return false;
            }
        }
        return true;
    }
    

    /**
     * Builds os_name, os_version, browser_name and browser_version from the capabilities; if
     * reading them throws, the error is logged and whatever was filled so far is returned.
     */
    public static JSONObject fetchPlatformDetails(RemoteWebDriver driver) {
        JSONObject platformDetails = new JSONObject();

        try {
            Capabilities caps = driver.getCapabilities();
            String osName = String.valueOf(caps.getCapability("platformName"));

            // An absent platformName leaves the text "null" as os_name.
            if (!osName.equals("null")) {
                if (osName.equalsIgnoreCase("MAC") || osName.equalsIgnoreCase("mac os x")) {
                    osName = "OS X";
                } else if (osName.equals("LINUX")) {
                    Object desired = caps.getCapability("desired");

                    if (desired != null) {
                        // Jackson converts the desired-capabilities object into a Map so its
                        // nested platformName can be read.
                        Map<?, ?> tCaps = new ObjectMapper().convertValue(desired, Map.class);
                        String platformName = String.valueOf(tCaps.get("platformName"));
                        if (!platformName.equals("null")) {
                            osName = platformName;
                        }
                    }
                }

                // On OS X, a set device name replaces the OS name; iPhone devices report as iOS
                if(osName.equals("OS X") && !String.valueOf(caps.getCapability("deviceName")).equals("null") && (osName = String.valueOf(caps.getCapability("deviceName"))).contains("iPhone")) {
                    osName = "iOS";
                }

            }

            platformDetails.put("os_name", osName);
            // Version values are stored as raw capability objects and may be null.
            platformDetails.put("os_version", caps.getCapability("platformVersion"));
            platformDetails.put("browser_name", String.valueOf(caps.getBrowserName()));
            platformDetails.put("browser_version", caps.getCapability("browserVersion"));

        } catch (Throwable t) {
            logger.debug(String.format("Exception in fetching platform details for the Accessibility session with error: %s", t.toString()));
        }

        return platformDetails;
    }

    /**
     * End of a TestNG or Cucumber test. The Cucumber container's started and completed flags take
     * precedence over the result attribute, and a test whose scan never started is skipped.
     * Errors, including the missing-driver case below, are caught and printed on stdout.
     */
    public static void onAccessibilityScanEnd(BrowserStackConfig localconfig, ITestResultWrapper testResultWrapperObj, TestNgCurrentRemoteWebdriver testNGCurrentDriver) {

        if(localconfig == null || !AccessibilityUtilityMethods.isAccessibilityAutomationSession(localconfig)) {
            return;
        }
        RemoteWebDriver driver = testNGCurrentDriver == null ? null : testNGCurrentDriver.getRemoteWebDriver();
        TestNgCurrentRemoteWebdriver currentActiveDriver = BrowserStackDriverMap.getCurrentActiveDriver();

        // Skips only when the TestNG driver is missing or dead and the current active driver
        // explicitly has the SDK disabled.
        if((testNGCurrentDriver == null || !testNGCurrentDriver.isDriverAlive()) && currentActiveDriver != null && !currentActiveDriver.isSDKEnabled()){
            logger.debug("onAccessibilityScanEnd: Not Processing Accessibility Automation as SDK is not enabled on driver");
            return;
        }

        if(localconfig.isAppAccessibilityEnabled()){
            // App accessibility does one final scan and skips the save-results flow below.
            AccessibilityUtils.performScan(driver);
            return;
        }

        try {
            CucumberContainer container;
            // The container is null on threads without Cucumber test data.
            if ((container = CurrentCucumberDataMap.currentCucumberTestData.get()) != null) {
                // finishScanning marks the container completed, so a second end call for the same
                // scenario returns here.
                if (container.isA11yScanCompleted()) {
                    return;
                }

                if (testResultWrapperObj == null) {
                    testResultWrapperObj = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
                }
            }

            if (testResultWrapperObj == null && container == null) {
                return;
            }

            Boolean accessibilityScanStarted = UtilityMethods.castNullToBoolean((Boolean) testResultWrapperObj.getAttribute("accessibilityScanStarted"));

            if(container != null) {
                accessibilityScanStarted = container.isA11yScanStarted();
            }

            if (!accessibilityScanStarted) {
                return;
            }

            // The live-session check runs once and is reused by the two branches below.
            Boolean isDriverAliveCompatible = driver != null && hasActiveSession(driver);

            if (isDriverAliveCompatible && !isDriverCompatibleForAccessibility(driver)) {
                return;
            }

            Boolean shouldProcessForAccessibility = AccessibilityUtilityMethods.shouldScanTestForAccessibility(localconfig, testResultWrapperObj);

            // With no live driver, a test that was not meant to be scanned ends quietly, while one
            // that was meant to be scanned throws, and the catch below reports the error.
            if (!isDriverAliveCompatible) {
                if (!shouldProcessForAccessibility) {
                    return;
                }
                throw new RuntimeException("Driver is not available.");
            }

            if (shouldProcessForAccessibility) {
                stdoutLogger.info("Automate test case execution has ended. Processing for accessibility testing is underway.");
            }

            // Finds the file matching the test class path, so class a.b.C searches for a/b/C on
            // Unix, then removes the parent-directory prefix and the leading separator.
            String resource = UtilityMethods.findFileMatcher(Paths
                    .get(".")
                    .toAbsolutePath()
                    .normalize()
                    .toString(),
                    testResultWrapperObj.getMethod().getTestClass().getName().replace(".", fileSeparator)
            );
            resource = resource
                    .replace(Paths.get("../")
                    .toAbsolutePath()
                    .normalize()
                    .toString(), "")
                    .substring(1);

            // Runs even when processing is off, so the container still gets marked completed.
            finishScanning(shouldProcessForAccessibility, driver,container);
        } catch (Throwable e) {
            stdoutLogger.error(String.format("Accessibility results could not be processed for the test case. Error: %s", e.toString()));
        }
    }

    /**
     * End of a TestData or scenario-map test. Missing config, test and driver are taken from the
     * singleton and the thread maps. The scan finishes only when persistScanningInfo recorded this
     * scenario as started on the same thread.
     */
    public static void onAccessibilityScanEnd(RemoteWebDriver driver, BrowserStackConfig localconfig, TestData test,
                                             HashMap<String, Object> scenarioMap) {
        if(localconfig == null){
            localconfig = BrowserStackConfig.getInstance();
        }

        if(localconfig.isAppAccessibilityEnabled()){
            logger.debug("Performing last scan for AppAccessibility");
            AccessibilityUtils.performScan(driver);
            return;
        }
        
        // The current thread's test is looked up only when neither a test nor a scenario map was
        // passed.
        if (test == null && scenarioMap == null) {
            test = CurrentTestMap.getCurrentTestDataFromThreadAndPlatform();
        }
        if (driver == null) {
            driver = BrowserStackDriverMap.getCurrentThreadActiveRemoteWebdriver();
        }

        try {
            if (localconfig == null || !AccessibilityUtilityMethods.isAccessibilityAutomationSession(localconfig)) {
                return;
            }

            // Must be the same thread that ran scan start, because scanStatusByThread is keyed by
            // thread id.
            long threadId = Thread.currentThread().getId();

            HashMap<String, String> threadScenarioData = scanStatusByThread.get(threadId);

            if (threadScenarioData == null) {
                return;
            }

            // A scenario map's name takes precedence over the TestData name.
            String scenarioName = scenarioMap == null? test.getName(): (String) scenarioMap.get("scenarioName");

            if (scenarioName == null) {
                return;
            }

            Boolean shouldScanTestForAccessibility = AccessibilityUtilityMethods.shouldScanTestForAccessibility(localconfig, scenarioMap, (test != null? test.getTags(): null));

            String sStarted = threadScenarioData.get(scenarioName);

            if (sStarted == null || sStarted != "started") {
                return;
            }

            // Espresso app sessions skip the driver checks and count as compatible.
            Boolean isDriverAliveCompatible = localconfig.isEspressoAppA11ySession() ? true: driver != null && hasActiveSession(driver) && isDriverCompatibleForAccessibility(driver);

            Boolean a11yProductMapFlag = isDriverAliveCompatible && shouldScanTestForAccessibility;
            // Stored as the text "true" or "false" for the current test before any early return
            // below.
            CurrentTestMap.setA11yProductMap(String.valueOf(a11yProductMapFlag));

            if (test != null) {
                test.setProductMap();
            }

            if (!a11yProductMapFlag || !shouldScanTestForAccessibility) {
                return;
            }

            finishScanning(true, driver, null);
        } catch (Exception e) {
            logger.error("Unable to stop test - {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Start of a TestNG or Cucumber test. It returns true only when startScanning reports that a
     * scan started. For Cucumber, the first call with a result object only stores it
     * thread-locally. A later call without it picks up that object and the thread's static driver.
     */
    public static Boolean onAccessibilityScanStart(ITestResultWrapper testResultWrapperObj, RemoteWebDriver driver, BrowserStackConfig localconfig) {
        if(localconfig == null){
            localconfig = BrowserStackConfig.getInstance();
        }

        Boolean scanInitiated = false;

        TestNgCurrentRemoteWebdriver testNGCucumberCurrentThreadStaticDriver;

        // The first Cucumber call for a test only saves the result object and reports no scan
        // started.
        if(localconfig != null && localconfig.getFramework().contains("cucumber") && testResultWrapperObj != null) {
            CurrentCucumberDataMap.a11yCucumberBeforeTests.set(testResultWrapperObj);
            return scanInitiated;
        }

        if (localconfig != null && localconfig.getFramework().contains("cucumber")) {
            if (testResultWrapperObj == null) {
                testResultWrapperObj = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
            }

            if (driver == null && (testNGCucumberCurrentThreadStaticDriver = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver()) != null) {
                driver = testNGCucumberCurrentThreadStaticDriver.getRemoteWebDriver();
            }
        }
        try{
            if (testResultWrapperObj == null || localconfig == null || !AccessibilityUtilityMethods.isAccessibilityAutomationSession(localconfig)) {
                return scanInitiated;
            }
            // Resetting first stops the previous test's flags on this thread from carrying over.
            Context.resetContext();

            // Set before the driver check, so a test with no live driver still reaches the end
            // handler, which then reports the missing driver.
            testResultWrapperObj.setAttribute("accessibilityScanStarted", true);
            Context.getContext().setShouldScan(true);

            if (driver == null || !hasActiveSession(driver)) {
                return scanInitiated;
            }

            Boolean isDriverAliveCompatible = isDriverCompatibleForAccessibility(driver);
            Boolean shouldProcessForAccessibility = AccessibilityUtilityMethods.shouldScanTestForAccessibility(localconfig, testResultWrapperObj);

            // Read later when deciding whether this test is processed.
            testResultWrapperObj.setAttribute("shouldProcessForA11y", (isDriverAliveCompatible && shouldProcessForAccessibility));

            HashMap<String, Boolean> scanMap = AccessibilitySeleniumUtilityMethods.startScanning(false, isDriverAliveCompatible, shouldProcessForAccessibility, driver);
            Boolean shouldScan = scanMap.get("shouldScan");
            scanInitiated = scanMap.get("scanStarted");

            // Overwritten with the eligibility from startScanning, so an ineligible test is
            // skipped at the end.
            testResultWrapperObj.setAttribute("accessibilityScanStarted", shouldScan);
            // Eligible with a compatible driver gives true and true, so Context scans; eligible
            // with an incompatible driver gives true and false, so Context does not scan but the
            // attribute stays true.
            Context.getContext().setShouldScan(shouldScan && scanInitiated);
        } catch(Throwable e) {
            stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", e.toString()));
        }
        return scanInitiated;
    }
    
    /**
     * Start of a TestData or scenario-map test. On success it records the scenario as started for
     * this thread in scanStatusByThread, which the matching end method requires.
     */
    public static Boolean onAccessibilityScanStart(RemoteWebDriver driver, BrowserStackConfig localconfig, TestData test, HashMap<String, Object> scenarioMap) {
        if(localconfig == null){
            localconfig = BrowserStackConfig.getInstance();
        }
        Boolean appA11yEnabled =  localconfig.isEspressoAppA11ySession();

        if( driver == null && test != null ){
            driver = BrowserStackDriverMap.getCurrentThreadActiveRemoteWebdriver();
        }

        Boolean scanInitiated = false;
        // Stays true unless startScanning runs, so a scenario without a live driver is still
        // recorded as started.
        Boolean shouldTestBeScanned = true;

        try{
            if ((test != null || scenarioMap != null) && localconfig != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(localconfig) ) {
                Context.resetContext(); 
                Context.getContext().setShouldScan(true);

                Boolean shouldScanTestForAccessibility = AccessibilityUtilityMethods.shouldScanTestForAccessibility(localconfig, scenarioMap, (test != null? test.getTags(): null));

                Context.getContext().setShouldScan(shouldScanTestForAccessibility);
                
                // Espresso sessions go ahead without a driver; otherwise a live session is
                // required.
                if ( appA11yEnabled || ( driver != null && hasActiveSession(driver) ) ) {

                    HashMap<String, Boolean> scanMap = AccessibilitySeleniumUtilityMethods.startScanning(
                                        false, 
                                        (appA11yEnabled? true: isDriverCompatibleForAccessibility(driver)), 
                                        shouldScanTestForAccessibility, 
                                        driver);
                    // startScanning echoes the eligibility passed in, so this equals
                    // shouldScanTestForAccessibility.
                    shouldTestBeScanned = scanMap.get("shouldScan");
                    scanInitiated = scanMap.get("scanStarted");
                    Context.getContext().setShouldScan(shouldTestBeScanned && scanInitiated);

                }

                CurrentTestMap.setA11yProductMap(String.valueOf(shouldTestBeScanned && shouldScanTestForAccessibility));

                if (test != null) {
                    test.setProductMap();
                }
            }

            // The name comes from the TestData if present, else from the scenario map.
            persistScanningInfo((test != null?test.getName(): (String) scenarioMap.get("scenarioName")), shouldTestBeScanned);
        } catch(Throwable e){
            stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", e.toString()));
            logger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", e.toString()));
        }
        return scanInitiated;
    }

    /**
     * Has no side effects besides logging. shouldScan is always the framework flag, and
     * scanStarted is the first argument unless the driver is compatible and the test is supported.
     * For example, false, true, true gives shouldScan true and scanStarted true, while false,
     * false, true gives true and false.
     */
    public static HashMap<String, Boolean> startScanning(
            Boolean spawnMonitoringThread, Boolean isDriverAliveCompatible, Boolean supportedFrameworkBool,
            RemoteWebDriver driver) {
        Boolean isScanStarted = spawnMonitoringThread;
        if (isDriverAliveCompatible && supportedFrameworkBool) {
            stdoutLogger.info("Setup for Accessibility testing has started. Automate test case execution will begin momentarily.");
            logger.info("Setup for Accessibility testing has started. Automate test case execution will begin momentarily.");
            isScanStarted = true;
        }
        HashMap<String, Boolean> response = new HashMap<String, Boolean>();
        response.put("shouldScan", supportedFrameworkBool);
        response.put("scanStarted", isScanStarted);
        return response;
    }

    /**
     * Needs the save-results script unless this is an Espresso session, and needs a current test
     * id. The container is marked completed before the processing check, so a Cucumber end handler
     * does not run twice.
     */
    public static void finishScanning(Boolean shouldProcessForAccessibility, RemoteWebDriver driver, CucumberContainer container) {
        try {
            BrowserStackConfig localConfig = BrowserStackConfig.getInstance();
            Boolean isEspressoA11ySession = localConfig.isEspressoAppA11ySession();
            if(!isEspressoA11ySession && Scripts.getInstance().getSaveTestResults() == null) {
                logger.debug("Skipping saving results, script is missing");
                return;
            }

            String currentTest = CurrentTestMap.getTestForCurrentThread();

            if ( currentTest == null || currentTest == "null") {
                logger.debug("Skipping saving results, no running test found");
                return;
            }

            JSONObject testRunData = new JSONObject();
            testRunData.put("thTestRunUuid", currentTest);
            // The build id and token come from environment or system properties and are passed,
            // with the test run id, as the save script's argument.
            testRunData.put("thBuildUuid", UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID"));
            testRunData.put("thJwtToken", UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT"));

            logger.debug("Accessibility extension data for current test " + testRunData.toString());

            if (container != null) {
                container.completeA11yScan();
            }

            if (!shouldProcessForAccessibility) {
                return;
            }

            logger.debug("Performing scan before getting results summary");
            if(isEspressoA11ySession) {
                // Espresso sessions run the app scan without a driver and skip the browser script.
                AccessibilityUtils.performEspressoAppAccessibilityScan("");
            }
            else {
                // The final scan runs before the save script so the results include the page's
                // last state.
                AccessibilityUtils.performScan(driver);
                driver.executeAsyncScript(Scripts.getInstance().getSaveTestResults(), testRunData);
            }
            stdoutLogger.info("Accessibility testing for this test case has ended.");
            logger.info("Accessibility testing for this test case has ended.");
        } catch (Exception e) {
            String errorString = e.toString();
            // For a dead session only the first line of the message is logged.
            if (e instanceof NoSuchSessionException){
                errorString = e.toString().split("\n")[0];
            }
            logger.error(String.format("Unable to mark test finish for accessibility - %s", errorString));
        }
    }

    public static void persistScanningInfo(String scenarioName, boolean isTestBeingScanned) {
        // An unscanned test leaves no entry, so the TestData end handler returns early for it.
        if (!isTestBeingScanned) {
            return;
        }
        try {
            long tId = Thread.currentThread().getId();
            // Each thread gets its own inner map, created on first use.
            if (scanStatusByThread.containsKey(tId)) {
                scanStatusByThread.get(tId).put(scenarioName, "started");
            } else {
                HashMap<String, String> sStarted = new HashMap<String, String>();
                sStarted.put(scenarioName, "started");
                scanStatusByThread.put(tId, sStarted);
            }
        } catch (Exception e) {
            logger.error(String.format("Unable to persist scanning start information - %s", e.toString()));
        }
    }

    public static void startA11yScanForCucumber(CucumberContainer container) {
        // Calls the TestNG start variant with nulls, so the config comes from the singleton and,
        // for Cucumber frameworks, the result object and driver come from the thread-level maps;
        // the container is marked started only when a scan began.
        if (onAccessibilityScanStart(null, null, null)) {
            container.startA11yScan();
        }
    }

    public static void startA11yScanForCucumberJunit(CucumberContainer container, BrowserStackConfig localconfig, TestData test){
        // Same as above for the TestData flow; the container is marked started only when a scan
        // began.
        if(AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(null, localconfig, test, null)){
            container.startA11yScan();
        }
    }
}
