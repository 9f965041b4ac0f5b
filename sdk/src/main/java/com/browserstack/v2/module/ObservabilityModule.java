/*
 * Reports test-run logs to the SDK CLI service over gRPC. The constructor subscribes onBeforeTest
 * to the pre-test hook, where it syncs the tracked automation instance, and onAfterExecute to the
 * post-execute hook of automation commands. When an executed command carried a screenshot, that
 * screenshot goes out as one LOG entry for the current test. Files in the calling thread's
 * attachment folders are then gathered into the event and sent in a second request.
 * sendLogCreatedEvent turns the event's instance, state and logs into one LogCreatedEventRequest.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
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
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ObservabilityModule extends BaseModule{
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ObservabilityModule.class);
    public static String MODULE_NAME = ObservabilityModule.class.getSimpleName();
    public static final String KEY_TEST_DEFERRED = "test_deferred";
    public static final String OBSERVABILITY_ALLOW_SCREENSHOTS = "OBSERVABILITY_ALLOW_SCREENSHOTS";

    public ObservabilityModule(Sdk.Observability observabilityConfig) {
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
        AutomationFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.POST, this::onAfterExecute);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    public void onBeforeTest(Event event) {
        logger.info("onBeforeTest: event={}", event.getData());
        AutomationFrameworkInstance automationFrameworkInstance = AutomationFramework.getTrackedInstance();
        // Without a tracked automation instance there is nothing to sync, so the hook does
        // nothing.
        if(automationFrameworkInstance == null ){
            logger.info("Automation instance is null");
            return;
        }
        FrameworkUtils.performO11ySync(automationFrameworkInstance);
    }

    public void onAfterExecute(Event event){
        //log all client logs and upload test attachments if there are.
        HashMap data = event.getData();
        // The flag is compared as a string, so both Boolean true and the text "true" enable the
        // upload, and a missing key counts as false.
        String isScreenshotCapture = data.getOrDefault("isScreenshot","false").toString();
        if(!isScreenshotCapture.equals("true")){
            return;
        }
        logger.info("onAfterExecute: screenshot log");
        String screenshot = data.getOrDefault("screenshot", "").toString();
        if(screenshot.isEmpty()){
            logger.error("onAfterExecute: Missing Screenshot data");
            return;
        }
        List<Object> logs = new ArrayList<>();
        TestFrameworkInstance testInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        // Without a current test instance there is no test to attach logs to, so neither the
        // screenshot nor the attachment files are sent.
        if(testInstance != null) {
            // add screenshot as an logs
            logs.add(new HashMap<String, Object>() {
                {
                    put("kind", TestFrameworkConstants.KIND_SCREENSHOT);
                    put("message", screenshot);
                    put("level", "");
                    put("timestamp", LocalDateTime.now().toString());
                }
            });
            // sendLogCreatedEvent reads instance, state and logs back from the event data, so all
            // three must be set before the call.
            event.addData("logs", logs);
            event.addData("instance", testInstance);
            event.addData("testFrameworkState", TestFrameworkState.LOG);
            sendLogCreatedEvent(event);
        }else{
            logger.error("onAfterExecute: not able to find the test instance for which screenshot was attached");
            return;
        }
        // Attachment entries are put under the same logs key, and the second send reuses the
        // instance and LOG state already stored on the event.
        collectAttachmentLogs(event);
        sendLogCreatedEvent(event);
    }

    /**
     * Builds one request from the event's instance, state and logs and sends it in a single call.
     * Failures in session setup, JSON encoding or the gRPC call are rethrown as RuntimeException,
     * so the calling hook sees them.
     */
    @Measured(event = Events.SDK_CLI_LOG_CREATED_EVENT, stage = Stage.SINGLE)
    public void sendLogCreatedEvent(Event event){
        SdkCLI instance = SdkCLI.getInstance();
        try {
            // This runs before anything is read from the event, so a failed session setup stops
            // the send even when there are no logs.
            ensureBinSession();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        HashMap data = event.getData();
        TestFrameworkInstance trackedTestInstance = (TestFrameworkInstance) data.get("instance");
        TestFrameworkState testFrameworkState = (TestFrameworkState) data.get("testFrameworkState");
        TrackedContext context = trackedTestInstance.getContext();
        // An absent logs key yields an empty list, which ends the call before any gRPC request is
        // made.
        List<HashMap> logs =   (List<HashMap>) data.getOrDefault("logs", new ArrayList<>());
        if (logs.isEmpty()){
            logger.info("sendLogCreatedEvent: No Log Events to send");
            return;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        Sdk.ExecutionContext.Builder builder = Sdk.ExecutionContext.newBuilder();
        // Thread and process ids come from the instance's tracked context, not from the thread
        // running this hook, and are sent as decimal strings.
        builder.setThreadId(Integer.toString(context.getThreadId())).
                setProcessId(Long.toString(context.getProcessId()));
        Sdk.LogCreatedEventRequest.Builder logCreatedEventBuilder = Sdk.LogCreatedEventRequest.newBuilder()
                .setBinSessionId(binSessionId)
                .setPlatformIndex(trackedTestInstance.getPlatformIndex())
                .setExecutionContext(builder.build());
        // Each entry must hold kind, timestamp and level, and attachment entries also need
        // fileName, fileSize as a Long and filePath. A missing one raises an unchecked exception
        // that the JsonProcessingException catch does not handle.
        for (HashMap < String,Object > log: logs) {
            try {
                // Attachment entries also carry file name, size and path. The message is
                // serialized with Jackson, so a screenshot string is sent as its JSON-quoted form.
                if(log.get("kind").toString().equals("TEST_ATTACHMENT")){
                    logCreatedEventBuilder.addLogs(
                            Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
                                    .setTestFrameworkName(TestFramework.getState(trackedTestInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString())
                                    .setTestFrameworkVersion(TestFramework.getState(trackedTestInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString())
                                    .setTestFrameworkState(testFrameworkState.name())
                                    .setUuid(TestFramework.getState(trackedTestInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString())
                                    .setMessage(ByteString.copyFrom(objectMapper.writeValueAsBytes(log.get("message"))))
                                    .setKind(log.get("kind").toString())
                                    .setTimestamp(log.get("timestamp").toString())
                                    .setLevel(log.get("level").toString())
                                    .setFileName(log.get("fileName").toString())
                                    .setFileSize((Long) log.get("fileSize"))
                                    .setFilePath(log.get("filePath").toString())
                    );
                }else{
                    // Other kinds, such as the screenshot entry, send only the common fields.
                    logCreatedEventBuilder.addLogs(
                            Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
                                    .setTestFrameworkName(TestFramework.getState(trackedTestInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString())
                                    .setTestFrameworkVersion(TestFramework.getState(trackedTestInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString())
                                    .setTestFrameworkState(testFrameworkState.name())
                                    .setUuid(TestFramework.getState(trackedTestInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString())
                                    .setMessage(ByteString.copyFrom(objectMapper.writeValueAsBytes(log.get("message"))))
                                    .setKind(log.get("kind").toString())
                                    .setTimestamp(log.get("timestamp").toString())
                                    .setLevel(log.get("level").toString())
                    );
                }
            }catch (JsonProcessingException e){
                logger.info("sendLogCreatedEvent: Error processing grpc request: event={}, error={}", event, e.getMessage());
                throw new RuntimeException(e);
            }
        }
        try {
            Sdk.LogCreatedEventResponse response = instance.service.logCreatedEvent(logCreatedEventBuilder.build());
            logger.info("sendLogCreatedEvent: event={}, response={}", event, response);
        }catch (Exception e){
            logger.info("sendLogCreatedEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
            throw new RuntimeException(e);
        }
        logger.info("sendLogCreatedEvent: event={}", event);
    }

    /**
     * Scans ~/.browserstack/UploadedAttachments-<thread id>, TestLevel first and then BuildLevel,
     * and turns each regular file into a TEST_ATTACHMENT log entry. The id is that of the calling
     * thread, so only files under this thread's folder are found.
     */
    private static void collectAttachmentLogs(Event event){
        Path rootPath = Paths.get(System.getProperty("user.home"), ".browserstack","UploadedAttachments-" + UtilityMethods.getCurrentThreadId());
        logger.info("THREAD ID Inside Process= {}" , UtilityMethods.getCurrentThreadId());
        String[] levels = {"TestLevel", "BuildLevel"};
        TestFrameworkInstance testInstanceForScreenshot = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        String testUuid = "";
        // With no current test the uuid stays empty, and entries are still built.
        if(testInstanceForScreenshot != null) {
            testUuid = TestFramework.getState(testInstanceForScreenshot, TestFrameworkConstants.KEY_TEST_UUID, "").toString();
        }

        List<HashMap> logEntries = new ArrayList<>();


        for (String level : levels) {
            Path directoryPath = rootPath.resolve(level);
            File directory = directoryPath.toFile();

            // A missing level folder, or a plain file with that name, is skipped so that the other
            // level can still be read.
            if (!directory.exists() || !directory.isDirectory()) {
                logger.info("No {} attachments directory found at: {}", level, directory.getAbsolutePath());
                continue;
            }

            logger.info("Processing {} attachments from directory: {}", level, directory.getAbsolutePath());

            File[] files = directory.listFiles();
            // listFiles returns null on an I/O error, which leaves this level without entries.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        HashMap fileEntry = new HashMap();
                        fileEntry.put("kind", "TEST_ATTACHMENT");
                        // Example: a 2048-byte file in TestLevel gives fileSize 2048 as a Long,
                        // its last-modified time as an ISO-8601 UTC instant, level TestLevel and
                        // test_run_uuid set to the current test's uuid.
                        fileEntry.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                        fileEntry.put("fileName", file.getName());
                        fileEntry.put("fileSize", file.length());
                        fileEntry.put("attachmentType", "MANUAL_UPLOAD");
                        fileEntry.put("filePath", file.getAbsolutePath());

                        if("TestLevel".equals(level)){
                            fileEntry.put("level", "TestLevel");
                            fileEntry.put("test_run_uuid", testUuid);
                        }else if("BuildLevel".equals(level)){
                            fileEntry.put("level", "BuildLevel");
                            fileEntry.put("build_run_uuid", testUuid);
                        }

                        logEntries.add(fileEntry);
                        logger.info("Processing {} attachments logEntry: {}", level,fileEntry);
                    }
                }
            }
        }
        // Entries from both levels are stored under logs, TestLevel files first; files are only
        // listed, never moved or deleted.
        event.addData("logs", logEntries);
        logger.info("Processing attachments eventLogs: {}",event.getValue("logs"));
    }
}
