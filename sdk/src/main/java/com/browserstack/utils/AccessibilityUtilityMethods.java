/*
 * Decides whether an accessibility scan should happen and polls for its results. The checks
 * combine config flags, the test's tags and name matched against include and exclude lists, the
 * headless setting of the running platform, and the reported browser and OS. A failed headless or
 * browser check logs a warning, with an optional copy on the console. getParamsForScan builds a
 * scan request body from a command name, a test id and the TestHub build id and JWT that Config
 * publishes as system properties. initializeAssertionPolling later GETs one result kind for a
 * session, retrying each second until the answer is done, a request fails or 30 seconds pass.
 */
package com.browserstack.utils;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.ITestResultWrapper;
import com.browserstack.testOps.RequestUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules of an Accessibility Automation session: which sessions, browsers and tests are scanned,
 * and the polling of the accessibility results API.
 */
public class AccessibilityUtilityMethods {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityUtilityMethods.class);
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * Together with the timeout below this gives about thirty polls one second apart when each
     * request answers quickly.
     */
    private static final long POLLING_INTERVAL_MS = 1000;
    private static final long POLLING_TIMEOUT_MS = 30000;
    /**
     * Major versions below this are refused: "93.0.4577" fails the check and "94" passes.
     */
    private static final int MIN_CHROME_VERSION = 94;

    /**
     * All three must hold: accessibility on, BrowserStack automation on, and not a TurboScale
     * session.
     */
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        return config.isAccessibilityEnabled() && config.isBStackAutomationEnabled() && !config.isTurboScaleSession();
    }

    /**
     * Reads the global config, so it takes no argument, and it also requires the general
     * accessibility session rules.
     */
    public static boolean isAppAccessibilityEnabled() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        return config.isAppAccessibilityEnabled() && isAccessibilityAutomationSession(config);
    }

    /**
     * For TestNG the qualified method name serves as the test name and the method's groups serve
     * as its tags.
     */
    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig config, ITestResultWrapper wrapper) {
        return isTestInScope(config, wrapper.getMethod().getQualifiedName(), Arrays.asList(wrapper.getMethod().getGroups()));
    }

    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig config, HashMap<String, Object> scenarioMap, List<String> tags) {
        // For scenario runs the scenarioName entry is the name; with a null map only the tags can
        // match.
        return isTestInScope(config, scenarioMap == null ? null : (String) scenarioMap.get("scenarioName"), tags);
    }

    // accessibilityOptions.includeTagsInTestingScope / excludeTagsInTestingScope, matched against the test's tags and name
    private static boolean isTestInScope(BrowserStackConfig config, String testName, Collection<?> testTags) {
        Object options = config.getCapabilities().get("accessibilityOptions");
        // Without an accessibilityOptions map every test is in scope.
        if (!(options instanceof Map)) {
            return true;
        }
        // Each option may be a list or a single value; asList turns both into a list.
        List<Object> include = asList(((Map<?, ?>) options).get("includeTagsInTestingScope"));
        List<Object> exclude = asList(((Map<?, ?>) options).get("excludeTagsInTestingScope"));
        Collection<?> tags = testTags == null ? Collections.emptyList() : testTags;
        // A tag matches when it equals one of the test's tags or occurs inside the test name, so
        // excluding "Checkout" drops a test named "example.CheckoutTest.totalIsTenDollars" even
        // when it has no groups.
        boolean excluded = exclude.stream().anyMatch(tag -> tags.contains(tag) || testName != null && testName.contains(String.valueOf(tag)));
        boolean included = include.isEmpty() || include.stream().anyMatch(tag -> tags.contains(tag) || testName != null && testName.contains(String.valueOf(tag)));
        // An empty include list admits every test, and exclusion wins over inclusion: include
        // [smoke], exclude [slow] and tags [smoke, slow] give false.
        return !excluded && included;
    }

    /**
     * A collection is copied, null becomes an empty list, and any other value becomes a
     * one-element list.
     */
    private static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    public static Boolean isSessionOpenInHeadlessMode(Boolean logToStdout) {
        Map<String, Object> caps = BrowserStackConfig.getInstance().getCapabilities();
        Object headless = caps.get("headless");
        Object platforms = caps.get("platforms");
        Integer index = UtilityMethods.getRunningPlatformIndex();
        // A platform entry's own headless value replaces the top-level one only when it is set and
        // the index points at a map inside the platforms list.
        if (platforms instanceof List && index != null && index < ((List<?>) platforms).size() && ((List<?>) platforms).get(index) instanceof Map) {
            Object platformHeadless = ((Map<?, ?>) ((List<?>) platforms).get(index)).get("headless");
            headless = platformHeadless != null ? platformHeadless : headless;
        }
        // Boolean true or the string "true" in any case counts as headless; null or any other
        // value returns false without a warning.
        if (!Boolean.parseBoolean(String.valueOf(headless))) {
            return false;
        }
        warn("Accessibility Automation will not run in headless mode. Run the session without headless mode to scan it.", logToStdout);
        return true;
    }

    public static boolean isBrowserCompatibleForAlly(JSONObject platformDetails, Boolean logToStdout) {
        // String.valueOf turns a missing field into the text "null", which fails the Chrome check
        // instead of throwing.
        String browserName = String.valueOf(platformDetails.get("browser_name"));
        String osName = String.valueOf(platformDetails.get("os_name"));
        // Mobile OS names are refused even when the browser is Chrome.
        if (!browserName.equalsIgnoreCase("chrome") || osName.equalsIgnoreCase("android") || osName.equalsIgnoreCase("ios")) {
            warn("Accessibility Automation will run only on Chrome browsers on desktop.", logToStdout);
            return false;
        }
        String browserVersion = String.valueOf(platformDetails.get("browser_version"));
        // Only versions that start with digits are compared, so values such as "latest" skip this
        // check and count as compatible.
        if (browserVersion.matches("\\d+(\\..*)?") && Integer.parseInt(browserVersion.split("\\.")[0]) < MIN_CHROME_VERSION) {
            warn("Accessibility Automation will run only on Chrome browser version " + MIN_CHROME_VERSION + " and above.", logToStdout);
            return false;
        }
        return true;
    }

    /**
     * logToStdout adds a console copy; the file log always receives the message.
     */
    private static void warn(String message, Boolean logToStdout) {
        if (logToStdout) {
            stdoutLogger.warn(message);
        }
        logger.warn(message);
    }

    public static JSONObject getParamsForScan(String commandName, String testName) {
        JSONObject params = new JSONObject();
        params.put("method", commandName);
        // The caller's testName is sent as the TestHub test run id; EspressoUtils passes the
        // current thread's test here.
        params.put("thTestRunUuid", testName);
        // Both values are read from the environment first and then from the system properties
        // Config sets, and either may be null.
        params.put("thBuildUuid", UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID"));
        params.put("thJwtToken", UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT"));
        return params;
    }

    // polls GET {ACCESSIBILITY_URL}/api/v1/automate/<kind>?session_id=<id> until its status is "done"
    public static HashMap initializeAssertionPolling(String kind, String sessionId) {
        try {
            // The session id is URL-encoded so that it can sit safely inside the query string.
            String path = "api/v1/automate/" + kind + "?session_id=" + URLEncoder.encode(sessionId, "UTF-8");
            String jwt = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT");
            // The deadline is checked only after an answer that is not done, so the last request
            // may start just before it.
            long deadline = System.currentTimeMillis() + POLLING_TIMEOUT_MS;
            while (true) {
                // try-with-resources closes each response before the sleep, so no connection is
                // held between polls.
                try (Response response = RequestUtils.makeRequest(RequestUtils.client, "GET", null, Constants.ACCESSIBILITY_URL, path, null, jwt, null)) {
                    // An error status ends polling at once with null and is not retried.
                    if (!response.isSuccessful()) {
                        logger.debug("initializeAssertionPolling: {} answered {}", kind, response.code());
                        return null;
                    }
                    JSONObject result = (JSONObject) new JSONParser().parse(response.body().string());
                    // Any status other than "done", a missing one included, leads to another poll.
                    if ("done".equals(result.get("status"))) {
                        return result;
                    }
                }
                if (System.currentTimeMillis() > deadline) {
                    logger.debug("initializeAssertionPolling: {} not ready after {} ms", kind, POLLING_TIMEOUT_MS);
                    return null;
                }
                Thread.sleep(POLLING_INTERVAL_MS);
            }
        } catch (Throwable t) {
            // Parse and network failures also return null; an interrupt during the sleep sets the
            // thread's interrupt flag again so callers can still see it.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.debug("initializeAssertionPolling: {} failed {}", kind, UtilityMethods.getStackTraceAsString(t));
            return null;
        }
    }
}
