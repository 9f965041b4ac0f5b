/*
 * Callbacks that receive TestHub payloads for test start, test finish and hook finish.
 */
package com.browserstack.testOps;

public interface ServiceInterface {
    void testStarted(TestData data);

    void testFinished(TestData data);

    void hookFinished(TestData data);
}
