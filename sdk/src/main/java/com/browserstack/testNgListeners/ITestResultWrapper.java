/*
 * Thin wrapper over a TestNG test result, fixed at construction. Attribute reads, attribute writes
 * and the method lookup go straight through to it.
 */
package com.browserstack.testNgListeners;

import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class ITestResultWrapper {
    private final ITestResult result;

    public ITestResultWrapper(ITestResult result) {
        this.result = result;
    }

    public Object getAttribute(String name) {
        return result.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        result.setAttribute(name, value);
    }

    public ITestNGMethod getMethod() {
        return result.getMethod();
    }
}
