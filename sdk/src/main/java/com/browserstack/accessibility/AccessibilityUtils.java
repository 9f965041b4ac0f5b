/*
 * Runs BrowserStack accessibility scans and fetches their results for Selenium WebDriver sessions,
 * Espresso app sessions and the SDK CLI. The public getResults, getResultsSummary and performScan
 * entry points each build a join point and hand off to a timing helper. That helper reads the
 * @Measured annotation through the join point, records start and end marks with PerformanceTester,
 * and calls a retrieve or run helper. Those helpers use the running SdkCLI's AccessibilityModule
 * when they can. Otherwise they inject scripts from the shared Scripts singleton into the browser,
 * scanning first and then reading results. A scan-started flag on the Context returned by
 * Context.getContext() is checked by each of the three scan paths. A scan is skipped while that
 * flag is set, and the flag is set around the script or Espresso call.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.EspressoUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.module.AccessibilityModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.Factory;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

/**
 * Holds only static members; the static initializer at the end fills every static field at class
 * load, before any method can run.
 */
public class AccessibilityUtils {
    /**
     * Config singleton used to detect Espresso app accessibility sessions and, through
     * AccessibilityUtilityMethods, accessibility automation sessions.
     */
    private static BrowserStackConfig browserStackConfig;
    /**
     * Source of the injected JavaScript; its getters can return null, and the scan and retrieve
     * helpers skip their work in that case.
     */
    private static Scripts scripts;
    /**
     * Logger named stdoutPrinter, used for messages meant for the user such as a null driver or
     * missing results; diagnostic detail goes to the class logger below.
     */
    private static final Logger stdoutLogger;
    private static final Logger logger;
    // Static join point descriptions used by the woven @Measured methods
    private static JoinPoint.StaticPart getResultsJoinPoint;
    private static JoinPoint.StaticPart getResultsSummaryJoinPoint;
    private static JoinPoint.StaticPart performScanJoinPoint;
    private static JoinPoint.StaticPart performScanDriverJoinPoint;

    public AccessibilityUtils() {
    }

    /**
     * The annotation is read back at run time by measureResults through getResultsJoinPoint, so
     * its event and stage decide which timing marks are written.
     */
    @Measured(
        event = Events.SDK_A11Y_GET_RESULTS,
        stage = Stage.SINGLE
    )
    public static ArrayList<Map<String, Object>> getResults(WebDriver driver) {
        // Builds a join point for this call with no this or target object and the driver as its
        // only argument; its static part carries the signature used for the annotation lookup.
        JoinPoint joinPoint = Factory.makeJP(getResultsJoinPoint, null, null, driver);
        // Fetching the aspect instance fails fast if MeasureAspect is not bound; the returned
        // instance is not used.
        MeasureAspect.aspectOf();
        // Delegates to measureResults, which times retrieveResults; retrieveResults returns an
        // ArrayList on every path that does not throw.
        return (ArrayList)measureResults(driver, (ProceedingJoinPoint)joinPoint);
    }

    /**
     * Driverless variant for Espresso app sessions only: it scans, then polls for results, while
     * any other session gets an empty list without a backend call.
     */
    public static ArrayList<Map<String, Object>> getResults() {
        if (browserStackConfig.isEspressoAppA11ySession()) {
            logger.debug("Performing scan before getting results");
            // The scan is skipped if one is already marked running or the context disallows
            // scanning, yet the polling below still runs.
            performEspressoAppAccessibilityScan("getResults");
            return loadResults("");
        } else {
            logger.debug("Not an espresso app accessibility session, skipping getResults");
            return new ArrayList();
        }
    }

    /**
     * Polls the backend through AccessibilityUtilityMethods for the "results" payload and unwraps
     * its "issues" entry; a null map or a missing entry gives an empty list plus a user-facing
     * error, so callers never receive null.
     */
    private static ArrayList<Map<String, Object>> loadResults(String sessionId) {
        HashMap resultMap = AccessibilityUtilityMethods.initializeAssertionPolling("results", sessionId);
        if (resultMap != null && resultMap.get("issues") != null) {
            return (ArrayList)resultMap.get("issues");
        } else {
            stdoutLogger.error("No Accessibility Results were found.");
            return new ArrayList();
        }
    }

    /**
     * Same measured wrapper pattern as getResults(WebDriver), read through
     * getResultsSummaryJoinPoint.
     */
    @Measured(
        event = Events.SDK_A11Y_GET_RESULTS_SUMMARY,
        stage = Stage.SINGLE
    )
    public static Map<String, Object> getResultsSummary(WebDriver driver) {
        JoinPoint joinPoint = Factory.makeJP(getResultsSummaryJoinPoint, null, null, driver);
        MeasureAspect.aspectOf();
        // Delegates to measureResultsSummary; retrieveResultsSummary returns a Map on every path
        // that does not throw.
        return (Map)measureResultsSummary(driver, (ProceedingJoinPoint)joinPoint);
    }

    /**
     * Espresso-only counterpart of getResultsSummary(WebDriver): it scans, then polls for the
     * summary, and any other session gets an empty map.
     */
    public static Map<String, Object> getResultsSummary() {
        if (browserStackConfig.isEspressoAppA11ySession()) {
            logger.debug("Performing scan before getting results summary");
            performEspressoAppAccessibilityScan("getResultsSummary");
            return loadResultsSummary("");
        } else {
            logger.debug("Not an espresso app accessibility session, skipping getResultsSummary");
            return new HashMap();
        }
    }

    /**
     * Same polling as loadResults, but for the "resultsSummary" payload and its "summary" entry;
     * null or missing data becomes an empty map and a user-facing error.
     */
    private static Map<String, Object> loadResultsSummary(String sessionId) {
        HashMap resultSummaryMap = AccessibilityUtilityMethods.initializeAssertionPolling("resultsSummary", sessionId);
        if (resultSummaryMap != null && resultSummaryMap.get("summary") != null) {
            return (Map)resultSummaryMap.get("summary");
        } else {
            stdoutLogger.error("No Accessibility Results were found.");
            return new HashMap();
        }
    }

    /**
     * Scans by command name only when Scripts reports that command as one to wrap, using the
     * driver stored for the current thread by BrowserStackDriverMap.
     */
    public static void performScan(String name) {
        if (scripts.shouldWrapCommand(name)) {
            TestNgCurrentRemoteWebdriver wrappedDriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());
            // A stored driver that reports itself dead is skipped. When no driver is stored at
            // all, the scan still proceeds with null and runPerformScan logs that no driver was
            // found.
            if (wrappedDriver != null && !wrappedDriver.isDriverAlive()) {
                logger.debug("performScan: Driver is not alive");
            } else {
                logger.debug("Running performScan for {}", name);
                performScan(wrappedDriver != null ? wrappedDriver.getRemoteWebDriver() : null, name);
            }
        }
    }

    /**
     * The join point description in the static initializer names this WebDriver and String
     * parameter list, and the timing helper finds the annotation through it, so the two must stay
     * in step.
     */
    @Measured(
        event = Events.SDK_A11Y_PERFORM_SCAN,
        stage = Stage.SINGLE
    )
    public static void performScan(WebDriver driver, String name) {
        JoinPoint joinPoint = Factory.makeJP(performScanJoinPoint, null, null, driver, name);
        MeasureAspect.aspectOf();
        // measurePerformScan records an Exception from the scan and swallows it rather than
        // passing it to the caller.
        measurePerformScan(driver, name, (ProceedingJoinPoint)joinPoint);
    }

    /**
     * Closes out accessibility for a test when driven by the CLI: after the guards, it scans once
     * more and, for web sessions only, runs the save-results script. Any Exception, including one
     * from null extension data or a null scanTestForAccessibility that fails unboxing, is caught
     * and logged.
     */
    public static void finishScanningForCli(Boolean scanTestForAccessibility, String runningTest, RemoteWebDriver remoteWebDriver, JSONObject accessibilityExtensionData, boolean isAppSession) {
        try {
            // Web sessions need the save-results script; app sessions pass this check without it
            // because they never run it.
            if (!isAppSession && Scripts.getInstance().getSaveTestResults() == null) {
                logger.debug("Skipping saving results from cli, script is missing");
            } else if (runningTest == null || runningTest.equals("null")) {
                logger.debug("Skipping saving results from cli, no running test found");
            } else {
                logger.debug("Accessibility extension data for current test from cli {}", accessibilityExtensionData.toString());
                if (scanTestForAccessibility) {
                    logger.debug("Performing scan before from cli");
                    // The "method" key of the extension data, or null when it is absent, becomes
                    // the method name performScanForCli logs; the scan result is discarded here.
                    performScanForCli(remoteWebDriver, runningTest, (String)accessibilityExtensionData.getOrDefault("method", null), accessibilityExtensionData, isAppSession);
                    if (!isAppSession) {
                        logger.debug("Running Save results for Accessibility testing");
                        // Reached only for web sessions, after the scan; the extension data is
                        // passed as the async script's argument.
                        remoteWebDriver.executeAsyncScript(Scripts.getInstance().getSaveTestResults(), accessibilityExtensionData);
                    }

                    logger.info("Accessibility testing for this test case has ended from cli.");
                }
            }
        } catch (Exception e) {
            logger.error("Unable to mark test finish for accessibility from cli - {}", UtilityMethods.getStackTraceAsString(e));
        }

    }

    /**
     * Runs one scan for the CLI and returns its parsed result. It returns null when the driver is
     * missing or incompatible, a scan is already marked running, the script is missing, no test is
     * running, the script fails, or the app result is not a JSON object.
     */
    public static Map<String, Object> performScanForCli(WebDriver driver, String runningTest, String methodName, JSONObject accessibilityExtensionData, boolean isAppSession) {
        logger.info("performScanForCli: will start to scan for accessibility");
        if (driver == null) {
            logger.debug("performScan from cli: Driver not found. Not scanning");
            return null;
        } else if (!AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver)driver)) {
            return null;
        } else {
            Context ctx = Context.getContext();
            // Another scan is marked running on this context, so this call returns at once instead
            // of overlapping it.
            if (ctx.isA11yScanStarted()) {
                return null;
            } else {
                logger.debug("Performing scan from cli for {}", methodName);
                if (scripts.getPerformScan() == null) {
                    logger.debug("Skipping perform scan from cli, script is missing");
                    return null;
                } else if (runningTest != null && !runningTest.equals("null")) {
                    Map jsonResults = null;
                    // The start and end marks use a randomized label from MeasureAspect rather
                    // than the fixed event name.
                    String label = MeasureAspect.getRandomizedLabel(Events.SDK_A11Y_PERFORM_SCAN.toString());
                    PerformanceTester.mark(label + ":start");

                    try {
                        // Set inside the try and cleared after the catch, so the flag is released
                        // whether or not the script succeeds.
                        ctx.setA11yScanStarted(true);
                        if (isAppSession) {
                            // App sessions build the script text with String.format, substituting
                            // the extension data, run it synchronously and expect a JSON string
                            // back.
                            String results = (String)((JavascriptExecutor)driver).executeScript(String.format(scripts.getPerformScan(), accessibilityExtensionData));
                            JSONParser parser = new JSONParser();
                            Object parsedResult = parser.parse(results);
                            if (parsedResult instanceof JSONObject) {
                                jsonResults = (JSONObject)parsedResult;
                            } else if (parsedResult instanceof String) {
                                // A parsed value that is itself a string holds JSON encoded twice,
                                // so it is parsed again. If that inner value is not an object, the
                                // cast throws and the catch leaves the result null; any other
                                // parsed type also leaves it null.
                                jsonResults = (JSONObject)parser.parse((String)parsedResult);
                            }
                        } else {
                            // Web sessions pass the extension data as the async script's argument
                            // and take its callback value as a Map.
                            jsonResults = (Map)((JavascriptExecutor)driver).executeAsyncScript(scripts.getPerformScan(), accessibilityExtensionData);
                        }

                        logger.debug("Accessibility extension data for current test {} with accessibility result {}", accessibilityExtensionData, jsonResults);
                    } catch (Exception e) {
                        logger.debug("Error in performing scan - accessibility - {}", UtilityMethods.getStackTraceAsString(e));
                    }

                    // The end mark is written after the try/catch, so it also runs after a failed
                    // scan, and it passes true as the success flag on every path.
                    PerformanceTester.end(Events.SDK_A11Y_PERFORM_SCAN.toString(), label + ":start", label + ":end", true, null, null);
                    Context.getContext().setA11yScanStarted(false);
                    return jsonResults;
                } else {
                    logger.debug("Skipping saving results from cli, no running test found");
                    return null;
                }
            }
        }
    }

    /**
     * Runs the getResults or getResultsSummary script directly and times it with fixed event
     * labels. Any other method name runs nothing and returns null; otherwise the result is
     * whatever the async script calls back with.
     */
    public static Object runWebAccessibilityResultScript(String methodName, RemoteWebDriver driver) {
        Object result = null;
        if (Objects.equals(methodName, "getResults")) {
            PerformanceTester.mark(Events.SDK_A11Y_GET_RESULTS + ":start");
            result = driver.executeAsyncScript(scripts.getGetResults());
            PerformanceTester.end(Events.SDK_A11Y_GET_RESULTS.toString(), Events.SDK_A11Y_GET_RESULTS + ":start", Events.SDK_A11Y_GET_RESULTS + ":end", true, null, null);
        } else if (Objects.equals(methodName, "getResultsSummary")) {
            PerformanceTester.mark(Events.SDK_A11Y_GET_RESULTS_SUMMARY + ":start");
            result = driver.executeAsyncScript(scripts.getGetResultsSummary());
            PerformanceTester.end(Events.SDK_A11Y_GET_RESULTS_SUMMARY.toString(), Events.SDK_A11Y_GET_RESULTS_SUMMARY + ":start", Events.SDK_A11Y_GET_RESULTS_SUMMARY + ":end", true, null, null);
        }

        return result;
    }

    @Measured(
        event = Events.SDK_A11Y_PERFORM_SCAN,
        stage = Stage.SINGLE
    )
    public static void performScan(WebDriver driver) {
        JoinPoint joinPoint = Factory.makeJP(performScanDriverJoinPoint, null, null, driver);
        MeasureAspect.aspectOf();
        measurePerformScanDriver(driver, (ProceedingJoinPoint)joinPoint);
    }

    /**
     * Scans an Espresso app only in an Espresso app accessibility session, when no scan is marked
     * running and the context allows scanning; the running flag brackets the EspressoUtils call.
     */
    public static void performEspressoAppAccessibilityScan(String methodName) {
        if (browserStackConfig.isEspressoAppA11ySession()) {
            Context ctx = Context.getContext();
            if (!ctx.isA11yScanStarted() && ctx.shouldScan()) {
                ctx.setA11yScanStarted(true);
                EspressoUtils.performEspressoAppA11yScan(methodName);
                Context.getContext().setA11yScanStarted(false);
            }
        } else {
            logger.debug("Not an espresso app accessibility session, skipping performScan");
        }

    }

    /**
     * Fetches the issue list for a driver, trying the SdkCLI accessibility module first and
     * falling back to an in-process scan and read. Every path that does not throw returns a list,
     * which is empty when anything is missing.
     */
    private static final ArrayList retrieveResults(WebDriver driver) {
        if (driver == null) {
            stdoutLogger.error("Skipping Accessibility getResults, driver is null");
            return new ArrayList();
        } else {
            // The cast assumes a RemoteWebDriver; a null session id is treated as a driver that is
            // no longer alive.
            SessionId sessionId = ((RemoteWebDriver)driver).getSessionId();
            if (sessionId == null) {
                stdoutLogger.error("Skipping Accessibility getResults, driver is not alive");
                return new ArrayList();
            } else {
                try {
                    // While the CLI runs, its AccessibilityModule answers and the method returns
                    // from inside this block; only a Throwable thrown here lets control fall
                    // through to the local path.
                    if (SdkCLI.getInstance().isRunning()) {
                        AccessibilityModule accessibilityModule = (AccessibilityModule)SdkCLI.getInstance().getModule("AccessibilityModule");
                        Object result = accessibilityModule.runAccessibilityScan("getResults", driver);
                        if (result == null) {
                            logger.debug("No results found after accessibility scan for getResults");
                            return new ArrayList();
                        }

                        ArrayList resultsArray = new ArrayList();
                        // A list is returned as it is, a single map becomes a one-element list,
                        // and any other non-null type yields an empty list.
                        if (result instanceof ArrayList) {
                            return (ArrayList)result;
                        }

                        if (result instanceof Map) {
                            resultsArray.add((Map)result);
                        }

                        return resultsArray;
                    }
                } catch (Throwable e) {
                    logger.debug("Error while trying to run scan for getResults {}", UtilityMethods.getStackTraceAsString(e));
                }

                // The local path needs an accessibility automation session, a driver accepted by
                // isDriverCompatibleForAccessibility with its flag set to false, and a context
                // that allows scanning.
                if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig) && AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver)driver, false) && Context.getContext().shouldScan()) {
                    ArrayList foundResults;
                    // App accessibility scans through performScan, then polls the backend with the
                    // driver's session id instead of running a results script.
                    if (AccessibilityUtilityMethods.isAppAccessibilityEnabled()) {
                        logger.debug("Performing scan before getting results");
                        performScan(driver);
                        foundResults = loadResults(sessionId.toString());
                        return foundResults;
                    } else if (scripts.getGetResults() == null) {
                        logger.debug("Skipping get results, script is missing");
                        return new ArrayList();
                    } else {
                        try {
                            logger.debug("Performing scan before getting results");
                            performScan(driver);
                            // Web sessions scan first, then read results with the getResults
                            // script; a WebDriverException here gives an empty list and a
                            // user-facing error.
                            foundResults = (ArrayList)((JavascriptExecutor)driver).executeAsyncScript(scripts.getGetResults());
                            return foundResults;
                        } catch (WebDriverException e) {
                            stdoutLogger.error("No Accessibility Results were found.");
                            return new ArrayList();
                        }
                    }
                } else {
                    stdoutLogger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results. ");
                    return new ArrayList();
                }
            }
        }
    }

    private static final Object measureResults(WebDriver driver, ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        Measured measured = method.getAnnotation(Measured.class);
        // The event falls back to the method name when the annotation's event string is null or
        // empty; for example, an event "E" gives the labels "E:start" and "E:end" under START and
        // STOP.
        String event = UtilityMethods.isNullOrEmpty(measured.event().toString()) ? signature.getName() : measured.event().toString();
        Stage stage = measured.stage();
        String hookType = measured.hookType();
        String labelStart = event + ":start";
        String labelStop = event + ":end";
        String uuidLabel = MeasureAspect.getRandomizedLabel(event);
        // A stage other than the three checked below leaves this placeholder object as the result.
        Object result = new Object();

        try {
            if (stage == Stage.START) {
                PerformanceTester.mark(labelStart);
                result = retrieveResults(driver);
            } else if (stage == Stage.STOP) {
                result = retrieveResults(driver);
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                // SINGLE swaps in randomized labels before marking, so a failure inside
                // retrieveResults also ends under those randomized labels.
                labelStart = uuidLabel + ":start";
                labelStop = uuidLabel + ":end";
                PerformanceTester.mark(labelStart);
                result = retrieveResults(driver);
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            }
        } catch (Exception e) {
            // Logs the failure at debug level through the logger MeasureAspect exposes, then
            // closes the measurement as failed with the exception message before rethrowing.
            MeasureAspect.ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER().debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(e));
            PerformanceTester.end(event, labelStart, labelStop, false, e.getMessage(), hookType);
            throw e;
        }

        return result;
    }

    /**
     * Summary counterpart of retrieveResults, with the same order of checks. The CLI answer is
     * cast straight to a Map, and a failed cast is caught as a Throwable, which sends control to
     * the local path.
     */
    private static final Map retrieveResultsSummary(WebDriver driver) {
        if (driver == null) {
            stdoutLogger.error("Skipping Accessibility getResultsSummary, driver is null");
            return new HashMap();
        } else {
            SessionId sessionId = ((RemoteWebDriver)driver).getSessionId();
            if (sessionId == null) {
                stdoutLogger.error("Skipping Accessibility getResultsSummary, driver is not alive");
                return new HashMap();
            } else {
                try {
                    if (SdkCLI.getInstance().isRunning()) {
                        AccessibilityModule accessibilityModule = (AccessibilityModule)SdkCLI.getInstance().getModule("AccessibilityModule");
                        Object result = accessibilityModule.runAccessibilityScan("getResultsSummary", driver);
                        if (result != null) {
                            return (Map)result;
                        }

                        logger.debug("No results found after accessibility scan for getResultsSummary");
                        return new HashMap();
                    }
                } catch (Throwable e) {
                    logger.debug("Error while trying to run scan for getResultsSummary {}", UtilityMethods.getStackTraceAsString(e));
                }

                // Same three conditions as the results path: an accessibility automation session,
                // a compatible driver and a context that allows scanning.
                if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig) && AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver)driver, false) && Context.getContext().shouldScan()) {
                    Map foundResultsSummary;
                    if (AccessibilityUtilityMethods.isAppAccessibilityEnabled()) {
                        logger.debug("Performing scan before getting results summary");
                        performScan(driver);
                        // App accessibility polls for the summary by session id after scanning.
                        foundResultsSummary = loadResultsSummary(sessionId.toString());
                        return foundResultsSummary;
                    } else if (scripts.getGetResultsSummary() == null) {
                        logger.debug("Skipping get results summary, script is missing");
                        return new HashMap();
                    } else {
                        try {
                            logger.debug("Performing scan before getting results summary");
                            performScan(driver);
                            // A WebDriverException from the summary script yields an empty map and
                            // a user-facing error.
                            foundResultsSummary = (Map)((JavascriptExecutor)driver).executeAsyncScript(scripts.getGetResultsSummary());
                            return foundResultsSummary;
                        } catch (WebDriverException e) {
                            stdoutLogger.error("No accessibility summary was found.");
                            return new HashMap();
                        }
                    }
                } else {
                    stdoutLogger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results summary.");
                    return new HashMap();
                }
            }
        }
    }

    /**
     * Same timing logic as measureResults, wrapped around retrieveResultsSummary; an Exception is
     * recorded as failed and rethrown.
     */
    private static final Object measureResultsSummary(WebDriver driver, ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        Measured measured = method.getAnnotation(Measured.class);
        String event = UtilityMethods.isNullOrEmpty(measured.event().toString()) ? signature.getName() : measured.event().toString();
        Stage stage = measured.stage();
        String hookType = measured.hookType();
        String labelStart = event + ":start";
        String labelStop = event + ":end";
        String uuidLabel = MeasureAspect.getRandomizedLabel(event);
        Object result = new Object();

        try {
            if (stage == Stage.START) {
                PerformanceTester.mark(labelStart);
                result = retrieveResultsSummary(driver);
            } else if (stage == Stage.STOP) {
                result = retrieveResultsSummary(driver);
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                labelStart = uuidLabel + ":start";
                labelStop = uuidLabel + ":end";
                PerformanceTester.mark(labelStart);
                result = retrieveResultsSummary(driver);
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            }
        } catch (Exception e) {
            MeasureAspect.ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER().debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(e));
            PerformanceTester.end(event, labelStart, labelStop, false, e.getMessage(), hookType);
            throw e;
        }

        return result;
    }

    /**
     * Runs the perform-scan script for the current thread's test. It returns without scanning when
     * the driver is null or incompatible, a scan is marked running, scanning is off, the script is
     * missing, or no test is recorded for the thread.
     */
    private static final void runPerformScan(WebDriver driver, String name) {
        if (driver == null) {
            logger.debug("performScan: Driver not found. Not scanning");
        } else if (AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver)driver)) {
            Context ctx = Context.getContext();
            if (!ctx.isA11yScanStarted()) {
                if (ctx.shouldScan()) {
                    // shouldScan is called a second time only to log its value.
                    logger.trace("Performing scan for {} shouldScan: {}", name, ctx.shouldScan());
                    if (scripts.getPerformScan() == null) {
                        logger.debug("Skipping perform scan, script is missing");
                        return;
                    }

                    String testName;
                    // The test name comes from CurrentTestMap for the current thread; null and the
                    // literal "null" both mean no running test.
                    if ((testName = CurrentTestMap.getTestForCurrentThread()) != null && !testName.equals("null")) {
                        try {
                            ctx.setA11yScanStarted(true);
                            // Scan parameters combine the command name, which is null when reached
                            // from performScan(WebDriver), with the test name.
                            JSONObject paramsForScan = AccessibilityUtilityMethods.getParamsForScan(name, testName);
                            // App accessibility formats the parameters into the script text and
                            // runs it synchronously, while web sessions pass them as the async
                            // script's argument.
                            if (BrowserStackConfig.getInstance().isAppAccessibilityEnabled()) {
                                logger.debug("Running AppAccessibility scan");
                                ((JavascriptExecutor)driver).executeScript(String.format(scripts.getPerformScan(), paramsForScan));
                            } else {
                                ((JavascriptExecutor)driver).executeAsyncScript(scripts.getPerformScan(), paramsForScan);
                            }

                            logger.debug("Accessibility extension data for current test " + paramsForScan);
                        } catch (Exception e) {
                            logger.debug("Error in performing scan - accessibility - " + e);
                        }

                        // Cleared after the try/catch so a failed script still releases the flag.
                        Context.getContext().setA11yScanStarted(false);
                    } else {
                        logger.debug("Skipping saving results, no running test found");
                    }
                }
            }
        }
    }

    /**
     * Times runPerformScan the way measureResults times retrieval, but always returns null and
     * swallows an Exception after recording a failed end.
     */
    private static final Object measurePerformScan(WebDriver driver, String name, ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        Measured measured = method.getAnnotation(Measured.class);
        String event = UtilityMethods.isNullOrEmpty(measured.event().toString()) ? signature.getName() : measured.event().toString();
        Stage stage = measured.stage();
        String hookType = measured.hookType();
        String labelStart = event + ":start";
        String labelStop = event + ":end";
        String uuidLabel = MeasureAspect.getRandomizedLabel(event);
        Object result = new Object();

        try {
            if (stage == Stage.START) {
                PerformanceTester.mark(labelStart);
                runPerformScan(driver, name);
                result = null;
            } else if (stage == Stage.STOP) {
                runPerformScan(driver, name);
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                labelStart = uuidLabel + ":start";
                labelStop = uuidLabel + ":end";
                PerformanceTester.mark(labelStart);
                runPerformScan(driver, name);
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            }
        } catch (Exception e) {
            MeasureAspect.ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER().debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(e));
            PerformanceTester.end(event, labelStart, labelStop, false, e.getMessage(), hookType);
        }

        return result;
    }

    /**
     * Times performScan(driver, null), which is itself measured, so one call to
     * performScan(WebDriver) writes an outer measurement around an inner one under the same event.
     * An Exception is recorded and swallowed, as in measurePerformScan.
     */
    private static final Object measurePerformScanDriver(WebDriver driver, ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        Measured measured = method.getAnnotation(Measured.class);
        String event = UtilityMethods.isNullOrEmpty(measured.event().toString()) ? signature.getName() : measured.event().toString();
        Stage stage = measured.stage();
        String hookType = measured.hookType();
        String labelStart = event + ":start";
        String labelStop = event + ":end";
        String uuidLabel = MeasureAspect.getRandomizedLabel(event);
        Object result = new Object();

        try {
            if (stage == Stage.START) {
                PerformanceTester.mark(labelStart);
                performScan(driver, null);
                result = null;
            } else if (stage == Stage.STOP) {
                performScan(driver, null);
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                labelStart = uuidLabel + ":start";
                labelStop = uuidLabel + ":end";
                PerformanceTester.mark(labelStart);
                performScan(driver, null);
                result = null;
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            }
        } catch (Exception e) {
            MeasureAspect.ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER().debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(e));
            PerformanceTester.end(event, labelStart, labelStop, false, e.getMessage(), hookType);
        }

        return result;
    }

    static {
        // Builds the static join point parts before the config, scripts and loggers are fetched.
        // Each describes one measured method's name, parameter types and names, and return type,
        // and the timing helpers look up @Measured through these descriptions.
        Factory factory = new Factory("AccessibilityUtils.java", AccessibilityUtils.class);
        getResultsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getResults", "com.browserstack.accessibility.AccessibilityUtils", "org.openqa.selenium.WebDriver", "driver", "", "java.util.ArrayList"), 33);
        getResultsSummaryJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getResultsSummary", "com.browserstack.accessibility.AccessibilityUtils", "org.openqa.selenium.WebDriver", "driver", "", "java.util.Map"), 121);
        performScanJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "performScan", "com.browserstack.accessibility.AccessibilityUtils", "org.openqa.selenium.WebDriver:java.lang.String", "driver:name", "", "void"), 213);
        performScanDriverJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "performScan", "com.browserstack.accessibility.AccessibilityUtils", "org.openqa.selenium.WebDriver", "driver", "", "void"), 345);
        // Singletons and loggers are fetched once at class load and shared by every call.
        browserStackConfig = BrowserStackConfig.getInstance();
        scripts = Scripts.getInstance();
        stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
        logger = BrowserstackLoggerFactory.getLogger(AccessibilityUtils.class);
    }
}
