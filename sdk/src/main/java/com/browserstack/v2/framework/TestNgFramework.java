/*
 * Maps TestNG callbacks onto tracked instances. trackEvent finds or creates the instance for the
 * callback's argument, updates its state, then runs the hooks registered for that state and hook,
 * and forgets the test after TEST POST. LOG events are instead attached to the newest running test
 * on the thread and buffered in logEntries, which getLogEntries and clearLogs expose. LOG_REPORT
 * stores the test's result once. Instance data lives in the inherited state, written with
 * setInstanceEntries and checked with hasState.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.TestNGUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.ITestResult;

// Tracks TestNG's suites (ITestContext) and tests (ITestResult) as TestFrameworkInstances and runs the modules' hooks.
public class TestNgFramework extends TestFramework {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNgFramework.class);
    // the test's own data, sent with its events
    public static final String KEY_TEST_NAME = "test_name";
    public static final String KEY_TEST_CLASS = "test_class";
    public static final String KEY_TEST_METHOD = "test_method";
    public static final String KEY_TEST_FILE = "test_file";
    public static final String KEY_TEST_PARAMS = "test_params";
    public static final String KEY_TEST_TAGS = "test_tags";

    // captured log lines per instance, state and hook, until the LOG hooks have sent them
    private static final Map<String, List<HashMap>> logEntries = new ConcurrentHashMap<>();

    public TestNgFramework(List<String> testFrameworks, Map<String, String> testFrameworksVersions, String binSessionId) {
        super(testFrameworks, testFrameworksVersions, binSessionId);
    }

    // args[0]: the ITestContext (INIT_TEST), the ITestResult (TEST, LOG_REPORT) or a captured log entry (LOG)
    @Override
    public void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args) {
        // Base handling runs before any of the instance logic below, even when no instance is then
        // found.
        super.trackEvent(testFrameworkState, hookState, args);
        try {
            // With no arguments the target is null, and resolveInstance then creates nothing.
            Object target = args.length > 0 ? args[0] : null;
            // For LOG, args[0] is the log entry rather than a TestNG object, so the instance is
            // found from the thread instead.
            TestFrameworkInstance instance = testFrameworkState == TestFrameworkState.LOG
                    ? getCurrentTestInstance() : resolveInstance(testFrameworkState, hookState, target);
            if (instance == null) {
                logger.debug("trackEvent: no instance for testFrameworkState={} hookState={}", testFrameworkState, hookState);
                return;
            }
            if (testFrameworkState == TestFrameworkState.LOG) {
                logEntries.computeIfAbsent(logKey(instance, testFrameworkState, hookState), k -> new CopyOnWriteArrayList<>())
                        .add((HashMap) target);
            } else if (testFrameworkState == TestFrameworkState.LOG_REPORT && !hasState(instance, TestFrameworkConstants.KEY_TEST_RESULT_AT)) {
                setInstanceEntries(instance, result((ITestResult) target));
            }
            // Observers run only after the instance state has been updated for this state and
            // hook.
            updateInstanceState(instance, testFrameworkState, hookState);
            runHooks(instance, testFrameworkState, hookState, new Event());
            if (testFrameworkState == TestFrameworkState.TEST && hookState == HookState.POST) {
                // After the TEST POST hooks, the test is dropped and its buffered logs are
                // discarded. The ":" in the prefix keeps ref "12" from also removing keys of ref
                // "123".
                getInstances().remove(instance.ref());
                logEntries.keySet().removeIf(key -> key.startsWith(instance.ref() + ":"));
            }
        } catch (Throwable t) {
            // Failures are logged and never thrown back into TestNG.
            logger.error("trackEvent: testFrameworkState={} hookState={} failed: {}", testFrameworkState, hookState,
                    UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Reuses an instance already tracked for the target; otherwise it creates, registers and seeds
     * one. A suite context gets only the framework entries, never KEY_TEST_UUID, so
     * getCurrentTestInstance skips it.
     */
    private TestFrameworkInstance resolveInstance(TestFrameworkState testFrameworkState, HookState hookState, Object target) {
        TestFrameworkInstance instance = getTrackedInstance(target);
        if (instance != null || target == null) {
            return instance;
        }
        TrackedContext context = TrackedInstance.createContext(target);
        instance = new TestFrameworkInstance(context, getTestFrameworks(), getTestFrameworksVersions(), testFrameworkState, hookState);
        setInstance(context, instance);
        // The first configured framework names every instance; an empty list throws here and is
        // logged by trackEvent's catch.
        String name = getTestFrameworks().get(0);
        Map<String, Object> entries = new HashMap<>();
        entries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, name);
        entries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, getTestFrameworksVersions().get(name));
        if (target instanceof ITestResult) {
            entries.putAll(describe((ITestResult) target));
        }
        setInstanceEntries(instance, entries);
        return instance;
    }

    /**
     * Each new test gets a random UUID. The session name joins class and method with '-', so
     * com.x.LoginTest and login give "com.x.LoginTest-login", and the tags are the method's TestNG
     * groups.
     */
    private static Map<String, Object> describe(ITestResult result) {
        String className = result.getTestClass().getName();
        String methodName = result.getMethod().getMethodName();
        Map<String, Object> test = new HashMap<>();
        test.put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
        test.put(TestFrameworkConstants.KEY_TEST_STARTED_AT, TestNGUtils.toIso(result.getStartMillis()));
        test.put(TestFrameworkConstants.KEY_SESSION_NAME, className + '-' + methodName);
        test.put(KEY_TEST_NAME, result.getName());
        test.put(KEY_TEST_CLASS, className);
        test.put(KEY_TEST_METHOD, methodName);
        test.put(KEY_TEST_FILE, TestNGUtils.getSourceFile(className));
        test.put(KEY_TEST_PARAMS, TestNGUtils.getCommaSeparatedTestParams(result));
        test.put(KEY_TEST_TAGS, Arrays.asList(result.getMethod().getGroups()));
        return test;
    }

    // set once the test has its result: the TEST POST that follows is then sent, not deferred
    private static Map<String, Object> result(ITestResult result) {
        Map<String, Object> entries = new HashMap<>();
        entries.put(TestFrameworkConstants.KEY_TEST_RESULT, TestNGUtils.getResult(result));
        entries.put(TestFrameworkConstants.KEY_TEST_ENDED_AT, TestNGUtils.toIso(result.getEndMillis()));
        // Wall-clock time of recording, unlike the ended-at value, which is TestNG's own end time.
        entries.put(TestFrameworkConstants.KEY_TEST_RESULT_AT, Instant.now().toString());
        // Set only when TestNG holds a throwable, using its toString (class and message, no
        // stack).
        if (result.getThrowable() != null) {
            entries.put(TestFrameworkConstants.KEY_TEST_FAILURE_REASON, result.getThrowable().toString());
        }
        return entries;
    }

    // the newest test (not suite) still running on this thread
    @Override
    public TestFrameworkInstance getCurrentTestInstance() {
        // findFirst takes the first test in the order getContextInstances returns; only instances
        // carrying KEY_TEST_UUID, which describe sets, count as tests.
        return getContextInstances(TrackedInstance.createContext(this)).stream()
                .filter(instance -> hasState(instance, TestFrameworkConstants.KEY_TEST_UUID))
                .findFirst().orElse(null);
    }

    private static String logKey(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState hookState) {
        // For example "<ref>:LOG:POST" holds the lines LogReportingAPI tracks as LOG POST events.
        return instance.ref() + ":" + testFrameworkState + ":" + hookState;
    }

    public static List<HashMap> getLogEntries(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState hookState) {
        // Returns a copy so callers can iterate while new lines arrive; an unknown key gives an
        // empty list.
        return new ArrayList<>(logEntries.getOrDefault(logKey(instance, testFrameworkState, hookState), Collections.emptyList()));
    }

    public static void clearLogs(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState hookState) {
        // Removes the whole list for the key; a later line for the same key starts a new list.
        logEntries.remove(logKey(instance, testFrameworkState, hookState));
    }
}
