/*
 * Builds the JSON payload sent when a build starts on the test hub, and decides which events are
 * forwarded to it. launchBuildPayload hands off to runWithMeasurement, which reads the method's
 * Measured annotation, wraps buildStartPayload in a timing mark and returns the payload.
 * buildStartPayload takes its sections from getFrameworkDetails, getProductMap and
 * getAccessibilityOptions. Those helpers read one shared BrowserStackConfig reference, and so do
 * both event filters. Changing a Percy, accessibility or TestOps flag therefore changes both the
 * payload and which events pass.
 */
package com.browserstack.testHub;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.Factory;

public class TestHubUtils {
    /**
     * Join-point descriptor for launchBuildPayload, built once in the static block and reused on
     * every call so runWithMeasurement can reach the method and its annotation through
     * getSignature().
     */
    private static JoinPoint.StaticPart launchBuildPayloadStaticPart;

    static {
        Factory factory = new Factory("TestHubUtils.java", TestHubUtils.class);
        // The signature must match the real method (one String parameter named framework,
        // JSONObject return), because runWithMeasurement resolves the Method from it before
        // reading Measured.
        launchBuildPayloadStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "launchBuildPayload", "com.browserstack.testHub.TestHubUtils",
                "java.lang.String", "framework", "", "browserstack.shaded.org.json.simple.JSONObject"), 56);
    }

    private static final BrowserStackConfig config = BrowserStackConfig.getInstance();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestHubUtils.class);

    /**
     * Only SDK-patched sessions count as Automate or App Automate. With patching on and an app key
     * in the app options, app_automate is true and automate is false. Without the app key it is
     * the reverse, and with patching off both stay false.
     */
    public static JSONObject getProductMap() {
        JSONObject productMap = new JSONObject();
        boolean isAutomate = false;
        boolean isAppAutomate = false;

        if (config.shouldPatch()) {
            if (config.getAppOptions() != null && config.getAppOptions().containsKey("app")) {
                isAppAutomate = true;
            } else {
                isAutomate = true;
            }
        }

        productMap.put("observability", config.isTestOpsSession());
        productMap.put("accessibility", config.getAccessibilityValueForProductMap());
        productMap.put("automate", isAutomate);
        productMap.put("turboscale", config.isTurboScaleSession());
        productMap.put("app_automate", isAppAutomate);
        productMap.put("percy", UtilityMethods.castNullToBoolean(config.getPercy()));
        return productMap;
    }

    /**
     * Overwrites the top-level userName and accessKey values in place and returns the same object,
     * so the caller's map changes too. Nested objects are not searched, and a null data throws
     * NullPointerException.
     */
    public static JSONObject redactCredsFromData(JSONObject data){
        if(data.containsKey("userName")) {
            data.put("userName", "[REDACTED]");
        }
        if(data.containsKey("accessKey")) {
            data.put("accessKey", "[REDACTED]");
        }
        return data;
    }

    /**
     * The Stage.SINGLE value sends runWithMeasurement down its branch that marks and ends a
     * per-call randomized label pair.
     */
    @Measured(event = Events.SDK_TESTHUB, stage = Stage.SINGLE)
    public static JSONObject launchBuildPayload(String framework) {
        // Woven form of the Measured advice around the payload builder
        JoinPoint joinPoint = Factory.makeJP(launchBuildPayloadStaticPart, null, null, framework);
        MeasureAspect.aspectOf();
        // An Exception from building the payload is rethrown by runWithMeasurement after the
        // timing is closed as failed, so it reaches this caller.
        return (JSONObject) runWithMeasurement(framework, (ProceedingJoinPoint) joinPoint);
    }

    /**
     * True when at least one of Percy, accessibility, TestOps or Espresso app accessibility is on.
     */
    public static boolean shouldProcessEventForTesthub() {
        boolean percyEnabled = UtilityMethods.castNullToBoolean(config.getPercy());
        boolean accessibilityEnabled = config.isAccessibilityEnabled();
        boolean testOpsEnabled = config.isTestOpsSession();
        boolean espressoAppA11yEnabled = config.isEspressoAppA11ySession();

        if (!percyEnabled && !accessibilityEnabled && !testOpsEnabled && !espressoAppA11yEnabled) {
            return false;
        }

        return true;
    }

    /**
     * The order of checks matters. With only Percy on, LogCreated returns false and HookRunStarted
     * returns true. With Percy and accessibility on but not TestOps, case 1 is skipped and case 2
     * rejects HookRunStarted. By the final return every flag is known to be false, so it returns
     * false.
     */
    public static boolean shouldProcessEventForTesthub (String eventName) {
        // Define flags for different capabilities
        boolean percyEnabled = UtilityMethods.castNullToBoolean(config.getPercy());
        boolean accessibilityEnabled = config.isAccessibilityEnabled();
        boolean testOpsEnabled = config.isTestOpsSession();
        boolean espressoAppA11yEnabled = config.isEspressoAppA11ySession();

        // 1. If only percy is enabled, allow all except (CBTSessionCreated and LogCreated)
        if (percyEnabled && !accessibilityEnabled && !espressoAppA11yEnabled && !testOpsEnabled) {
            List<String> excludedPercyEvents = Arrays.asList(
                    "CBTSessionCreated", "LogCreated"
            );
            return !excludedPercyEvents.contains(eventName);
        }

        // 2. If Accessibility is enabled without TestOps, allow all except
        // (HookRunStarted, HookRunFinished, and LogCreated)
        if ((accessibilityEnabled || espressoAppA11yEnabled) && !testOpsEnabled) {
            List<String> excludedA11yEvents = Arrays.asList(
                    "HookRunStarted", "HookRunFinished", "LogCreated"
            );
            return !excludedA11yEvents.contains(eventName);
        }

        // 3. If TestOps is enabled, always allow
        if (testOpsEnabled) {
            return true;
        }

        // 4. If none are enabled, do not allow the event
        return percyEnabled || accessibilityEnabled || testOpsEnabled || espressoAppA11yEnabled;
    }

    /**
     * Returns null both when accessibility is off and when the merged settings are empty, so the
     * payload then carries a null accessibility entry.
     */
    public static JSONObject getAccessibilityOptions() {
        // Check if accessibility is enabled
        if (!config.isAccessibilityEnabled()) {
            return null;
        }

        // Initialize settings map with configuration
        HashMap<String, Object> settings = new HashMap<>(config.getAccessibilityConfiguration());
        // Tags are added after the configuration, so a key present in both keeps the tag value.
        settings.putAll(config.getAccessibilityTags());

        // Add additional settings for non-BrowserStack infra A11y
        settings = addNonBsInfraA11ySettings(settings);

        // Check if settings map is empty
        if (settings.isEmpty()) {
            return null;
        }

        // Build the JSON object
        JSONObject accessibilityOptions = new JSONObject();
        accessibilityOptions.put("settings", settings);

        return accessibilityOptions;
    }

    /**
     * Mutates and returns the passed map. The string "true" is added only when accessibility is on
     * and the session is either not patched or a TurboScale session.
     */
    public static HashMap<String, Object> addNonBsInfraA11ySettings(HashMap<String, Object> settings) {
        if (!config.shouldPatch() || config.isTurboScaleSession()) {
            if (config.isAccessibilityEnabled()) {
                settings.put("includeEncodedExtension", "true");
            }
        }
        return settings;
    }

    public static JSONObject getFrameworkDetails(String framework) {
        JSONObject data = new JSONObject();
        JSONObject testFrameworkDetails = UtilityMethods.getTestFrameworkDetails(config);

        // Stays null unless this is a TestOps session and the lookup succeeds; getFrameworkVersion
        // then receives null.
        String classpath = null;
        if (config.isTestOpsSession()) {
            // Throwable is caught so that a classpath failure only logs at debug and the details
            // are still built.
            try {
                classpath = JavaProperties.getClassPath();
            } catch (Throwable e) {
                logger.debug("Exception occurred while getting class path " + String.valueOf(e));
            }
        }
        data.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        data.put("source", config.getArchetypeSource());
        data.put("frameworkName", UtilityMethods.getFrameworkName(framework));
        data.put("frameworkVersion", UtilityMethods.getFrameworkVersion(framework, classpath));
        data.put("language", "java");
        data.put("testFramework", testFrameworkDetails);
        return data;
    }

    private static final JSONObject buildStartPayload(String framework) {
        JSONObject data = new JSONObject();
        data.put("format", "json");
        data.put("project_name", Optional.ofNullable(config.getCapabilities().get("projectName")).orElse(null));
        data.put("name", UtilityMethods.getStaticBuildName(config));
        data.put("description", Optional.ofNullable(config.getCapabilities().get("buildDescription")).orElse(null));
        // The round trip through epoch milliseconds drops sub-millisecond digits from the ISO-8601
        // string.
        data.put("started_at", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
        data.put("host_info", UtilityMethods.getHostInfo());
        // CI and git info are compared by their printed form. An empty object prints as {} and is
        // sent as null; otherwise a second call supplies the value.
        data.put("ci_info", UtilityMethods.getCiInfo().toString().equals("{}") ? null : UtilityMethods.getCiInfo());
        data.put("version_control", UtilityMethods.getGitInfo().toString().equals("{}") ? null : UtilityMethods.getGitInfo());
        data.put("framework_details", getFrameworkDetails(framework));
        data.put("product_map", getProductMap());
        data.put("accessibility", getAccessibilityOptions());
        data.put("browserstackAutomation", config.shouldPatch());
        data.put("tags", ObservabilityUtilityMethods.getCustomTags(config));
        // The literal string null is sent as a real null, for this identifier and the next.
        data.put("build_identifier", Optional.ofNullable(config.getBuildIdentifier()).filter(value -> !value.equals("null")).orElse(null));
        data.put("build_run_identifier", Optional.ofNullable(System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER")).filter(value -> !value.equals("null")).orElse(null));
        data.put("failed_tests_rerun", config.isBrowserstackRerun());
        data.put("test_orchestration", TestOrchestrationUtils.getInstance().getConfigForBuildStart());

        return data;
    }

    /**
     * The event falls back to the method name when the annotation's event text is empty. START
     * only marks, STOP only ends, and SINGLE does both around the payload, using L:start and L:end
     * for the label L returned by getRandomizedLabel. On an Exception the timing ends with success
     * false and the exception message, and the exception is rethrown.
     */
    private static final Object runWithMeasurement (String framework, ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        Measured measured = method.getAnnotation(Measured.class);
        String event = UtilityMethods.isNullOrEmpty(measured.event().toString())  ? signature.getName(): measured.event().toString();
        Stage stage = measured.stage();
        String hookType = measured.hookType();
        String labelStart = event + ":start";
        String labelStop = event + ":end";
        String uuidLabel = MeasureAspect.getRandomizedLabel(event);
        Object result = new Object();
        try {
            if (stage == Stage.START) {
                PerformanceTester.mark(labelStart);
                result = buildStartPayload(framework);
            } else if (stage == Stage.STOP) {
                result = buildStartPayload(framework);
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                labelStart = uuidLabel + ":start";
                labelStop = uuidLabel + ":end";
                PerformanceTester.mark(labelStart);
                result = buildStartPayload(framework);
                PerformanceTester.end(event, labelStart, labelStop, true, null, hookType);
            }
        } catch (Exception e) {
            MeasureAspect.ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER()
                    .debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(e));
            PerformanceTester.end(event, labelStart, labelStop, false, e.getMessage(), hookType);
            throw e;
        }
        return result;
    }

}
