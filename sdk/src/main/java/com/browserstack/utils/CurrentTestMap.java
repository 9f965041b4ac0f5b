/*
 * Concurrent static maps tie each thread to its running test. The analytics id is keyed by thread
 * id, the TestData by thread id plus platform index, and the accessibility flag by thread id.
 * removeCurrentTestData uses value-matching removes, so a finishing test clears only entries that
 * still hold its own data and uuid.
 */
package com.browserstack.utils;

import com.browserstack.testNgListeners.IInvokedMethodWrapper;
import com.browserstack.testOps.TestData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The test running on each thread (its TestHub uuid and event data) on the legacy path.
public class CurrentTestMap {
    private static final Map<Integer, String> currentTests = new ConcurrentHashMap<>();
    private static final Map<String, TestData> currentTestData = new ConcurrentHashMap<>();
    private static final Map<Integer, String> a11yProductMap = new ConcurrentHashMap<>();
    private static final Map<Integer, List<IInvokedMethodWrapper>> beforeHooksMap = new ConcurrentHashMap<>();

    private static String threadAndPlatform() {
        // Thread 12 on platform 0 gives "12@0", so one thread running several platforms keeps
        // separate data.
        return UtilityMethods.getCurrentThreadId() + "@" + UtilityMethods.getRunningPlatformIndex();
    }

    public static void addToCurrentTestMap(int threadId, String testAnalyticsId) {
        currentTests.put(threadId, testAnalyticsId);
    }

    public static String getTestForCurrentThread() {
        return currentTests.get(UtilityMethods.getCurrentThreadId());
    }

    public static void setCurrentTestData(TestData data) {
        currentTestData.put(threadAndPlatform(), data);
    }

    public static TestData getCurrentTestDataFromThreadAndPlatform() {
        return currentTestData.get(threadAndPlatform());
    }

    // The test has finished: this thread runs no test any more.
    public static void removeCurrentTestData(TestData data) {
        // TestData does not override equals, so only this very object is removed, not a newer
        // test's data under the same key.
        currentTestData.remove(threadAndPlatform(), data);
        currentTests.remove(UtilityMethods.getCurrentThreadId(), data.getUuid());
    }

    public static void setA11yProductMap(String value) {
        a11yProductMap.put(UtilityMethods.getCurrentThreadId(), value);
    }

    public static String getA11yProductMap() {
        return a11yProductMap.get(UtilityMethods.getCurrentThreadId());
    }

    /**
     * Returns the live map, not a copy; callers add and remove its lists directly.
     */
    public static Map<Integer, List<IInvokedMethodWrapper>> getBeforeHooksMap() {
        return beforeHooksMap;
    }

    public static void removeFromBeforeHooksMap(Integer platformIndex) {
        beforeHooksMap.remove(platformIndex);
    }
}
