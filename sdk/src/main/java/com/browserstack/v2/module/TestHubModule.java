/*
 * Forwards test-framework lifecycle events to the SDK CLI service as gRPC requests. The
 * constructor subscribes onAfterTest to TEST/POST and onAllEvents to every state and hook pair.
 * onAllEvents sends log batches, holds back a TEST/POST that has no result timestamp yet and
 * replays it as TEST when a later LOG_REPORT/POST arrives, then sends a framework event for TEST
 * or hook-like states. onAfterTest attaches the tracked automation instance and sends one session
 * event per test instance, guarded by a state flag. Each send first calls ensureBinSession so
 * binSessionId is set, and rethrows any failure unchecked.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.datatype.jsr310.JavaTimeModule;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.TestNgFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;

public class TestHubModule extends BaseModule {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestHubModule.class);
    /**
     * Returned by getModuleName; it is a public, non-final static, so assigning it changes the
     * name reported by every instance.
     */
    public static String MODULE_NAME = TestHubModule.class.getSimpleName();
    public TestHubModule() {
        super();
        // TEST/POST is also covered by the loop below, so each TEST/POST event reaches both
        // onAfterTest and onAllEvents.
        TestFramework.registerObserver(
            TestFrameworkState.TEST, HookState.POST, this::onAfterTest
        );

        // Subscribes onAllEvents to every state and hook combination; the filtering of which
        // events are sent happens inside onAllEvents, not here.
        for (TestFrameworkState testFrameworkState : TestFrameworkState.values()) {
            for (HookState hookState : HookState.values()) {
                    TestFramework.registerObserver(
                            testFrameworkState,
                            hookState,
                            this::onAllEvents
                    );
            }
        }
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Wraps the tracked automation instance in a one-element list under "autoInstance" because
     * sendTestSessionEvent iterates a list and builds one automation session per element.
     */
    public void onAfterTest(Event event) {
        logger.info(String.format("onAfterTest: event={%s}", event.toString()));
        AutomationFrameworkInstance instance = AutomationFramework.getTrackedInstance();
        // add to event
        List<AutomationFrameworkInstance> instances = new ArrayList<>();
        instances.add(instance);
        event.addData("autoInstance", instances);
        sendTestSessionEvent(event);
    }

    /**
     * Reads the instance, state and hook from the event data, which the framework fills with those
     * keys.
     */
    public void onAllEvents(Event event) {
        HashMap data = event.getData();

        TestFrameworkInstance testFrameworkInstance = (TestFrameworkInstance) data.get("instance");
        TestFrameworkState testFrameworkState = (TestFrameworkState) data.get("testFrameworkState");
        HookState hookState = (HookState) data.get("hookState");

        // Set to true further down when a TEST/POST arrives before the test result timestamp
        // exists; it defaults to false for instances that never deferred.
        boolean deferLogs = (boolean) TestFramework.getState(testFrameworkInstance, "test_deferred", false);
        if (testFrameworkState == TestFrameworkState.LOG) {
            // Log entries for this state and hook are collected, sent as one batch and only then
            // cleared; since the send throws on failure, the clear is reached only after a
            // successful send, and an empty batch sends nothing.
            List<HashMap> logs = TestNgFramework.getLogEntries(testFrameworkInstance, testFrameworkState, hookState);
            if (!logs.isEmpty()) {
                event.addData("logs", logs);
                sendLogCreatedEvent(event);
                TestNgFramework.clearLogs(testFrameworkInstance, testFrameworkState, hookState);
            }
        } else if (testFrameworkState == TestFrameworkState.TEST && hookState == HookState.POST && !TestFramework.hasState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_RESULT_AT)) {
            // expect another post call for test event
            logger.info("onAllTestEvents: dropping due to lack of results");
            // Marks the instance so that the later LOG_REPORT/POST branch knows a TEST event is
            // still owed.
            TestFramework.setState(testFrameworkInstance, "test_deferred", true);
            // Returning here skips the framework event send below, so the first result-less
            // TEST/POST is never sent.
            return;
        } else if (deferLogs && testFrameworkState == TestFrameworkState.LOG_REPORT && hookState == HookState.POST && TestFramework.hasState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_RESULT_AT)){
            event.addData("testFrameworkState", TestFrameworkState.TEST);
            onAllEvents(event);
        }
        // Only TEST or states whose name matches the hook pattern become framework events; a LOG
        // event reaches here too and is sent only if its name matches that pattern.
        if (testFrameworkState == TestFrameworkState.TEST || FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
            sendTestFrameworkEvent(event);
        }
    }

    /**
     * Builds one TestFrameworkEventRequest from the instance state and event data and sends it
     * synchronously.
     */
    @Measured(event = Events.SDK_TEST_FRAMEWORK_EVENT, stage = Stage.SINGLE)
    public void sendTestFrameworkEvent(Event event) {
        SdkCLI sdkCLI = SdkCLI.getInstance();

        try {
            // Must run before binSessionId is read for the request; any failure is rethrown
            // unchecked.
            this.ensureBinSession();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        HashMap data = event.getData();

        TestFrameworkInstance testFrameworkInstance = (TestFrameworkInstance) data.get("instance");
        TrackedContext context = testFrameworkInstance.getContext();
        // Missing state values default to the empty string, and toString turns any non-String
        // stored value into text.
        String frameworkName = TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString();
        String frameworkVersion = TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString();
        TestFrameworkState testFrameworkState = (TestFrameworkState) data.get("testFrameworkState");
        HookState hookState = (HookState) data.get("hookState");
        String startedAt = TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_STARTED_AT, "").toString();
        String endedAt = TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_ENDED_AT, "").toString();
        ObjectMapper mapper = new ObjectMapper();
        Sdk.ExecutionContext.Builder executionContextBuilder = Sdk.ExecutionContext.newBuilder();
        // Thread and process ids are sent as decimal strings taken from the instance's tracked
        // context.
        executionContextBuilder.setThreadId(Integer.toString(context.getThreadId())).setProcessId(Long.toString(context.getProcessId()));
        Sdk.TestFrameworkEventRequest.Builder requestBuilder = null;
        try {
            // The uuid is the instance ref as text, e.g. ref 42 becomes "42"; the event JSON is
            // the instance's full data serialized with Jackson.
            requestBuilder = Sdk.TestFrameworkEventRequest.newBuilder()
                    .setBinSessionId(binSessionId)
                    .setPlatformIndex(testFrameworkInstance.getPlatformIndex())
                    .setTestFrameworkName(frameworkName)
                    .setTestFrameworkVersion(frameworkVersion)
                    .setTestFrameworkState(testFrameworkState.name())
                    .setTestHookState(hookState.name())
                    .setStartedAt(startedAt)
                    .setEndedAt(endedAt)
                    .setUuid(Integer.toString(testFrameworkInstance.ref()))
                    .setEventJson(ByteString.copyFrom(mapper.writeValueAsBytes(testFrameworkInstance.getAllData())))
                    .setExecutionContext(executionContextBuilder.build());
        } catch (JsonProcessingException e) {
            // A serialization failure is logged at info level and then rethrown, so no request is
            // sent.
            logger.info("sendTestFrameworkEvent: Error processing grpc request: event={}, error={}", event, e.getMessage());
            throw new RuntimeException(e);
        }

        Sdk.TestFrameworkEventResponse response = null;

        try {
            // The response is only logged; nothing in it changes state here.
            response = sdkCLI.service.testFrameworkEvent(requestBuilder.build());
            logger.info("sendTestFrameworkEvent: event={}, response={}", event, response);
        } catch (Exception e) {
            logger.info("sendTestFrameworkEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends at most one session event per test instance, describing each attached automation
     * session.
     */
    @Measured(event = Events.SDK_TEST_SESSION_EVENT, stage = Stage.SINGLE)
    public void sendTestSessionEvent(Event event) {
        SdkCLI sdkCLI = SdkCLI.getInstance();

        try {
            this.ensureBinSession();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        HashMap data = event.getData();

        TestFrameworkInstance testFrameworkInstance = (TestFrameworkInstance) data.get("instance");
        // With no "autoInstance" key the list is empty, so no automation sessions are added and
        // the capabilities lookup below fails and is only logged.
        List<AutomationFrameworkInstance> automationInstances = (List<AutomationFrameworkInstance>) data.getOrDefault("autoInstance",new ArrayList<>());
        // Once a previous call succeeded this flag is true, which turns every later call for the
        // same instance into a no-op.
        boolean cbtSessionCreated = (boolean) TestFramework.getState(testFrameworkInstance, WebdriverModule.KEY_CBT_SESSION_CREATED, false);
        if (cbtSessionCreated) {
            return;
        }
        TrackedContext context = testFrameworkInstance.getContext();
        // These are casts rather than toString, so a non-String stored name or version would throw
        // ClassCastException.
        String frameworkName = (String) TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "");
        String frameworkVersion = (String) TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "");

        TestFrameworkState testFrameworkState = (TestFrameworkState) data.get("testFrameworkState");
        HookState hookState = (HookState) data.get("hookState");
        ObjectMapper mapper = new ObjectMapper();
        // Registered so java.time values inside the capabilities map can be serialized.
        mapper.registerModule(new JavaTimeModule());
        Sdk.ExecutionContext.Builder executionContextBuilder = Sdk.ExecutionContext.newBuilder();
        executionContextBuilder.setThreadId(Integer.toString(context.getThreadId())).setProcessId(Long.toString(context.getProcessId()));
        Sdk.TestSessionEventRequest.Builder requestBuilder = Sdk.TestSessionEventRequest.newBuilder()
                .setBinSessionId(binSessionId)
                .setTestFrameworkName(frameworkName)
                .setTestFrameworkVersion(frameworkVersion)
                .setTestFrameworkState(testFrameworkState.name())
                .setTestHookState(hookState.name())
                .setTestUuid(TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString())
                .setExecutionContext(executionContextBuilder.build());

        try {
            // Capabilities come only from the first automation instance; an empty list, a driver
            // that is not a RemoteWebDriver or a serialization error is logged at debug level and
            // the request goes out without capabilities.
            String capabilities = mapper.writeValueAsString(((RemoteWebDriver)automationInstances.get(0).getDriver()).getCapabilities().asMap());
            if(capabilities != null)
                requestBuilder.setCapabilities(ByteString.copyFrom(capabilities.getBytes()));
        }catch(Exception e) {
            logger.debug("Error while getting capabilities from driver with exception {}", UtilityMethods.getStackTraceAsString(e));
        }

        for(AutomationFrameworkInstance instance: automationInstances) {
            // When the hub flag is missing it defaults to true, so the provider is reported as
            // "browserstack".
            String hubType = (boolean) AutomationFramework.getState(instance, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, true) ? "browserstack" : "unknown_grid";
            Sdk.TestSessionEventRequest.AutomationSession.Builder builder =
                    Sdk.TestSessionEventRequest.AutomationSession.newBuilder()
                            .setProvider(hubType)
                            .setRef(Integer.toString(instance.ref()))
                            //Getting hubUrl from state otherwise fetching optimum value from hubUrl from AF
                            .setHubUrl(AutomationFramework.getState(instance, AutomationFrameworkConstants.KEY_HUB_URL, sdkCLI.getAutomationFramework().getOptimalHubUrl()).toString())
                            .setFrameworkSessionId(AutomationFramework.getState(instance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, String.valueOf(((RemoteWebDriver)instance.getDriver()).getSessionId())).toString())
                            .setFrameworkName(instance.frameworkName)
                            .setFrameworkVersion(instance.frameworkVersion);

            // Overwritten on each iteration, so with several instances the request carries the
            // last instance's platform index.
            requestBuilder.setPlatformIndex(instance.getPlatformIndex());
            requestBuilder.addAutomationSessions(builder.build());
        }

        Sdk.TestSessionEventResponse response = null;

        try {
            response = sdkCLI.service.testSessionEvent(requestBuilder.build());
            // Storing the response's success value means a call the service rejects leaves the
            // flag false, and the next call tries again.
            TestFramework.setState(testFrameworkInstance, WebdriverModule.KEY_CBT_SESSION_CREATED, response.getSuccess());
            logger.info("sendTestSessionEvent: event={}, response={}", event, response);
        } catch (Exception e) {
            logger.info("sendTestSessionEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Measured(event = Events.SDK_CLI_LOG_CREATED_EVENT, stage = Stage.SINGLE)
    public void sendLogCreatedEvent(Event event) {
        SdkCLI sdkCLI = SdkCLI.getInstance();
        try {
            this.ensureBinSession();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        HashMap data = event.getData();

        TestFrameworkInstance frameworkInstance = (TestFrameworkInstance) data.get("instance");
        TestFrameworkState testFrameworkState = (TestFrameworkState) data.get("testFrameworkState");
        TrackedContext trackedContext = frameworkInstance.getContext();

        // onAllEvents only calls this with a non-empty list, but a direct call without logs
        // returns here without contacting the service.
        List<HashMap> logs = (List<HashMap>) data.getOrDefault("logs",new ArrayList<>());
        if (logs.isEmpty()) {
            logger.info("sendLogCreatedEvent: No Log Events to send");
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        Sdk.ExecutionContext.Builder executionContextBuilder = Sdk.ExecutionContext.newBuilder()
                .setThreadId(Integer.toString(trackedContext.getThreadId()))
                .setProcessId(Long.toString(trackedContext.getProcessId()));

        Sdk.LogCreatedEventRequest.Builder requestBuilder =
                Sdk.LogCreatedEventRequest.newBuilder().setBinSessionId(binSessionId)
                                .setPlatformIndex(frameworkInstance.getPlatformIndex())
                        .setExecutionContext(executionContextBuilder.build());

        Sdk.LogCreatedEventResponse response = null;

        // Each entry uses its hook_id as uuid when that is non-empty, otherwise the test uuid;
        // kind, timestamp and level use toString, so a missing key throws NullPointerException,
        // which the catch below does not handle.
        for (HashMap logEntry : logs) {
            try {
                String hookId = (String) logEntry.getOrDefault("hook_id", null);
                requestBuilder.addLogs(Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
                        .setTestFrameworkName(TestFramework.getState(frameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString())
                        .setTestFrameworkVersion(TestFramework.getState(frameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString())
                        .setTestFrameworkState(testFrameworkState.name())
                        .setUuid(hookId != null && !hookId.isEmpty() ? hookId: TestFramework.getState(frameworkInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString())
                        .setMessage(ByteString.copyFrom(mapper.writeValueAsBytes(logEntry.get("message")))).setKind(logEntry.get("kind").toString())
                        .setTimestamp(logEntry.get("timestamp").toString())
                        .setLevel(logEntry.get("level").toString())
                );
            } catch (JsonProcessingException e) {
                logger.info("sendLogCreatedEvent: Error processing grpc request: event={}, error={}", event, e.getMessage());
                throw new RuntimeException(e);
            }
        }

        try {
            // One call carries the whole batch; a failure is logged and rethrown, which keeps
            // onAllEvents from clearing the logs.
            response = sdkCLI.service.logCreatedEvent(requestBuilder.build());
            logger.info("sendLogCreatedEvent: event={}, response={}", event, response);
        } catch (Exception e) {
            logger.info("sendLogCreatedEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
            throw new RuntimeException(e);
        }

        // Logged only after the call above returned without throwing.
        logger.info("sendLogCreatedEvent: event={}", event);
    }
}
