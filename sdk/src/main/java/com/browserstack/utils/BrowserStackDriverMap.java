/*
 * Concurrent maps and a set keyed by thread id link each thread to its driver, its TestNG test
 * name and a session name. Lookups fall back in steps: first the current thread's driver, then a
 * driver on any thread running the same test, and for cucumber any thread marked as holding a
 * static driver. Nothing here removes entries, so a thread id keeps its last driver.
 */
package com.browserstack.utils;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

// Drivers, TestNG test names and session names of the legacy path, keyed by thread id.
public class BrowserStackDriverMap {
    private static final Map<Integer, TestNgCurrentRemoteWebdriver> drivers = new ConcurrentHashMap<>();
    private static final Map<Integer, String> testNames = new ConcurrentHashMap<>();
    private static final Map<Integer, String> sessionNames = new ConcurrentHashMap<>();
    private static final Set<Integer> staticDriverThreads = ConcurrentHashMap.newKeySet();

    // Called by the agent's aspect for each RemoteWebDriver created on the legacy path.
    public static void addToDriverMap(Integer threadId, TestNgCurrentRemoteWebdriver driver) {
        // A session name already on the driver is kept. Otherwise the name stored earlier for this
        // thread through addToSessionNameMap is used, which may be null.
        if (driver.getSessionName() == null) {
            driver.setSessionName(sessionNames.get(threadId));
        }
        // A later driver on the same thread replaces the earlier one.
        drivers.put(threadId, driver);
    }

    public static void addToTestNameMap(Integer threadId, String testName) {
        testNames.put(threadId, testName);
    }

    public static void addToSessionNameMap(Integer threadId, String sessionName) {
        sessionNames.put(threadId, sessionName);
    }

    // The driver of threadId's thread may serve other threads (e.g. a driver kept in a static field).
    public static void enableStaticWebDriver(Integer threadId) {
        staticDriverThreads.add(threadId);
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCurrentThreadDriver() {
        return drivers.get(UtilityMethods.getCurrentThreadId());
    }

    // The driver created on the thread that started the TestNG test of that name.
    public static TestNgCurrentRemoteWebdriver getTestNGCurrentThreadDriver(String absTestName) {
        // The scan follows map order, which is not defined. If several threads share the test name
        // and have drivers, whichever comes first is returned.
        for (Map.Entry<Integer, String> entry : testNames.entrySet()) {
            if (entry.getValue().equals(absTestName) && drivers.containsKey(entry.getKey())) {
                return drivers.get(entry.getKey());
            }
        }
        return null;
    }

    public static TestNgCurrentRemoteWebdriver getCurrentActiveDriver() {
        TestNgCurrentRemoteWebdriver driver = getTestNGCurrentThreadDriver();
        String testName = testNames.get(UtilityMethods.getCurrentThreadId());
        // Falls back only when the thread has no driver but has a test name. Example: threads 1
        // and 5 are both registered under "Smoke@0" and only thread 1 has a driver, so thread 5
        // gets thread 1's driver.
        return driver == null && testName != null ? getTestNGCurrentThreadDriver(testName) : driver;
    }

    public static RemoteWebDriver getCurrentThreadActiveRemoteWebdriver() {
        TestNgCurrentRemoteWebdriver driver = getCurrentActiveDriver();
        return driver == null ? null : driver.getRemoteWebDriver();
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCucumberStaticDriver(Integer threadId) {
        TestNgCurrentRemoteWebdriver driver = drivers.get(threadId);
        if (driver == null) {
            // Set order is not defined, so the first marked thread found with a driver wins.
            for (Integer staticThread : staticDriverThreads) {
                if ((driver = drivers.get(staticThread)) != null) {
                    break;
                }
            }
        }
        return driver;
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCucumberCurrentThreadStaticDriver() {
        return getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());
    }
}
