/*
 * Key names for a test's stored data, such as its UUID, timestamps, result and failure reason,
 * plus one entry-kind value.
 */
package com.browserstack.v2.framework.constants;

// Keys of a test's state (TestFramework.getState/setState), sent to the CLI as the test's event data.
public class TestFrameworkConstants {
    public static final String KEY_TEST_FRAMEWORK_NAME = "test_framework_name";
    public static final String KEY_TEST_FRAMEWORK_VERSION = "test_framework_version";
    public static final String KEY_TEST_UUID = "test_uuid";
    public static final String KEY_SESSION_NAME = "test_session_name";
    public static final String KEY_TEST_STARTED_AT = "test_started_at";
    public static final String KEY_TEST_ENDED_AT = "test_ended_at";
    public static final String KEY_TEST_RESULT = "test_result";
    /**
     * Its presence is how TestNgFramework knows the result was already stored.
     */
    public static final String KEY_TEST_RESULT_AT = "test_result_at";
    public static final String KEY_TEST_FAILURE_REASON = "test_failure_reason";
    /**
     * A "kind" value for screenshot entries, alongside TEST_LOG, rather than a state key.
     */
    public static final String KIND_SCREENSHOT = "TEST_SCREENSHOT";
}
