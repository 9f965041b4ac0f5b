/*
 * The steps of a test's lifecycle by which trackEvent calls and hooks are keyed.
 */
package com.browserstack.v2.framework.state;

public enum TestFrameworkState {
    NONE,
    INIT_TEST,
    TEST,
    LOG,
    LOG_REPORT
}
