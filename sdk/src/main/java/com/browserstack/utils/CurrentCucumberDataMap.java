/*
 * Per-thread holders for cucumber state, two wrapped test results and a scan container; each
 * thread sees only its own values.
 */
package com.browserstack.utils;

import com.browserstack.testNgListeners.ITestResultWrapper;

public class CurrentCucumberDataMap {
    public static final ThreadLocal<ITestResultWrapper> cucumberBeforeTests = new ThreadLocal<>();
    public static final ThreadLocal<CucumberContainer> currentCucumberTestData = new ThreadLocal<>();
    public static final ThreadLocal<ITestResultWrapper> a11yCucumberBeforeTests = new ThreadLocal<>();
}
