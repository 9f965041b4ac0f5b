/*
 * Builds the TestHub event payloads for TestNG tests, hooks and disabled tests. It also supplies
 * the conversions these share: test names, parameter strings, status words, ISO timestamps and
 * source file paths. populateTestDataForBSTestOps and reportDisabledTests both fill the naming
 * fields through describe, then add timing, result, failure and session fields. Each class name's
 * source path is resolved once and cached in a shared concurrent map for the life of the process.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.testng.IInvokedMethod;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.xml.XmlTest;

public class TestNGUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNGUtils.class);
    /**
     * Keyed by the class name as given, including any $ part, with forward-slash relative paths as
     * values. Entries are never evicted.
     */
    private static final Map<String, String> sourceFiles = new ConcurrentHashMap<>();

    public static String getTestNameFromContext(ITestContext context) {
        return getTestName(context.getCurrentXmlTest());
    }

    public static String getTestNameFromResult(ITestResult result) {
        return getTestName(result.getTestClass().getXmlTest());
    }

    private static String getTestName(XmlTest test) {
        // Test "Smoke" with a platform parameter of "2" gives "Smoke@2". Without that parameter,
        // string concatenation of null gives "Smoke@null".
        return test.getName() + '@' + test.getParameter("platform");
    }

    public static ITestResultWrapper wrap(ITestResult result) {
        return new ITestResultWrapper(result);
    }

    public static IInvokedMethod unwrap(IInvokedMethodWrapper wrapper) {
        return wrapper.getInvokedMethod();
    }

    public static String getCommaSeparatedTestParams(ITestResult result) {
        // Example: parameters (3, "x", null) give "3, x, null". A test with no parameters gives
        // "", which describe treats as no parenthesised part.
        return Arrays.stream(result.getParameters()).map(String::valueOf).collect(Collectors.joining(", "));
    }

    // method is the hook's method for HookRunFinished, null for a test's own events.
    public static TestData populateTestDataForBSTestOps(ITestResult result, ITestNGMethod method, String eventType) {
        // A test's own events reuse the testAnalyticsId attribute, so its start and finish share
        // one uuid. Hooks, and tests without the attribute, get a fresh random uuid on each call.
        Object testAnalyticsId = result.getAttribute("testAnalyticsId");
        TestData data = new TestData(eventType,
                method == null && testAnalyticsId != null ? testAnalyticsId.toString() : UUID.randomUUID().toString());
        describe(data, method != null ? method : result.getMethod(), getCommaSeparatedTestParams(result),
                result.getTestContext().getName());
        // toIso falls back to the current time when TestNG has no positive start time yet.
        data.put("started_at", toIso(result.getStartMillis()));
        // Only TestRunStarted omits the finish time, duration, result and failure fields.
        if (!"TestRunStarted".equals(eventType)) {
            // Duration is clamped at 0, so an end time before the start (for example, an end still
            // 0) never gives a negative value.
            data.put("finished_at", toIso(result.getEndMillis()))
                    .put("duration_in_ms", Math.max(0, result.getEndMillis() - result.getStartMillis()))
                    .put("result", getResult(result));
            Throwable failure = result.getThrowable();
            if (failure != null) {
                // The backtrace is the stack trace split into a list of lines on either \n or
                // \r\n. Assertion errors are typed separately from every other throwable.
                data.put("failure", Collections.singletonList(Collections.singletonMap("backtrace",
                                Arrays.asList(UtilityMethods.getStackTraceAsString(failure).split("\\r?\\n")))))
                        .put("failure_reason", failure.toString())
                        .put("failure_type", failure instanceof AssertionError ? "AssertionError" : "UnhandledError");
            }
        }
        // The session id is added only when this thread has a driver, its own or one found through
        // its test name, that already has a session.
        TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getCurrentActiveDriver();
        if (driver != null && driver.getSessionId() != null) {
            data.put("integrations", Collections.singletonMap("browserstack",
                    Collections.singletonMap("session_id", driver.getSessionId())));
        }
        return data;
    }

    public static TestData reportDisabledTests(ITestContext context, ITestNGMethod method) {
        // A disabled test never ran, so it gets a fresh uuid, one instant for both start and
        // finish, and a zero duration.
        TestData data = new TestData("TestRunSkipped", UUID.randomUUID().toString());
        describe(data, method, "", context.getName());
        String now = Instant.now().toString();
        return data.put("started_at", now).put("finished_at", now).put("duration_in_ms", 0L).put("result", "skipped");
    }

    private static void describe(TestData data, ITestNGMethod method, String params, String testName) {
        String className = method.getRealClass().getName();
        String file = getSourceFile(className);
        // Example: class pkg.Cls, method login, parameters "3, x" give the identifier
        // pkg.Cls.login(3, x). scopes lists the test context name, then the class. The one source
        // path fills file_name, location and vc_filepath.
        data.put("name", method.getMethodName())
                .put("identifier", className + "." + method.getMethodName() + (params.isEmpty() ? "" : "(" + params + ")"))
                .put("scope", className)
                .put("scopes", Arrays.asList(testName, className))
                .put("file_name", file)
                .put("location", file)
                .put("vc_filepath", file)
                .put("framework", "TestNG")
                .put("tags", Arrays.asList(method.getGroups()));
    }

    // passed, skipped or failed
    public static String getResult(ITestResult result) {
        // Every status other than SUCCESS and SKIP is reported as failed.
        return result.getStatus() == ITestResult.SUCCESS ? "passed" : result.getStatus() == ITestResult.SKIP ? "skipped" : "failed";
    }

    // the time in ISO-8601, now when TestNG has none yet
    public static String toIso(long millis) {
        return (millis > 0 ? Instant.ofEpochMilli(millis) : Instant.now()).toString();
    }

    // Source path of a test class relative to the project directory, e.g. src/test/java/pkg/Cls.java.
    public static String getSourceFile(String className) {
        return sourceFiles.computeIfAbsent(className, name -> {
            // "pkg.Outer$Inner" becomes pkg/Outer (with the platform separator), so nested classes
            // resolve to their outer class's file.
            String classPath = name.split("\\$")[0].replace(".", File.separator);
            String root = System.getProperty("user.dir");
            String relative = "";
            try {
                // The file is searched for under the working directory. Any failure, such as no
                // match, is logged and leaves relative empty.
                relative = Paths.get(root).relativize(Paths.get(UtilityMethods.findFileMatcher(root, classPath))).toString();
            } catch (Exception e) {
                logger.debug("getSourceFile: {}", UtilityMethods.getStackTraceAsString(e));
            }
            // The fallback is the package path plus ".java", for example pkg/Outer.java.
            // Separators become '/' so Windows gives the same form.
            return (relative.isEmpty() ? classPath + ".java" : relative).replace(File.separatorChar, '/');
        });
    }
}
