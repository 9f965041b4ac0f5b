/*
 * Reads testOrchestrationOptions from the capabilities once, in the singleton's constructor, and
 * decides from them whether test reordering is on. Other code takes the options for build start
 * and the handler for reordering suites. It also reports pass and fail counts here, which are only
 * logged.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.TestNGOrchestrationHandler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TestOrchestrationUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrchestrationUtils.class);
    private static final String RUN_PREVIOUSLY_FAILED_FIRST = "runPreviouslyFailedFirst";
    private static TestOrchestrationUtils instance;

    private final Map<?, ?> options;
    private final TestNGOrchestrationHandler handler;
    private final AtomicInteger passedTests = new AtomicInteger();
    private final AtomicInteger failedTests = new AtomicInteger();

    private TestOrchestrationUtils() {
        Object configured = BrowserStackConfig.getInstance().getCapabilities().get("testOrchestrationOptions");
        // A value that is not a map counts as no options.
        options = configured instanceof Map ? (Map<?, ?>) configured : null;
        // String.valueOf then parseBoolean accepts Boolean true or "true" in any case. A missing
        // key gives "null", which is false. In that case getTestOrchestrationHandler returns null.
        handler = options != null && Boolean.parseBoolean(String.valueOf(options.get(RUN_PREVIOUSLY_FAILED_FIRST)))
                ? new TestNGOrchestrationHandler(RUN_PREVIOUSLY_FAILED_FIRST) : null;
    }

    public static synchronized TestOrchestrationUtils getInstance() {
        if (instance == null) {
            instance = new TestOrchestrationUtils();
        }
        return instance;
    }

    public TestNGOrchestrationHandler getTestOrchestrationHandler() {
        return handler;
    }

    public Map<?, ?> getConfigForBuildStart() {
        return options;
    }

    public void testPassed() {
        logger.debug("testPassed: passed={}", passedTests.incrementAndGet());
    }

    public void testFailed(String absTestName) {
        logger.debug("testFailed: {} failed={}", absTestName, failedTests.incrementAndGet());
    }

    public boolean isTestRerun() {
        return (Boolean) BrowserStackConfig.getInstance().isBrowserstackRerun();
    }
}
