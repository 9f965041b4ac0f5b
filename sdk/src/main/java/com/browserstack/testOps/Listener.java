/*
 * Singleton sink for legacy-path TestHub events. Each event is wrapped with its event_type under a
 * key for its kind (test_run, hook_run or logs) and appended to a shared queue. When the queue
 * reaches 100 events, the thread that added the last one posts the batch; flush can also be called
 * directly to send what remains. Test start and finish also record and clear the thread's current
 * test in CurrentTestMap.
 */
package com.browserstack.testOps;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Queues the legacy path's TestHub events and posts them in batches to {COLLECTOR_URL}/api/v1/batch.
public class Listener implements ServiceInterface {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(Listener.class);
    private static final int BATCH_SIZE = 100;
    private static Listener instance;

    /**
     * Guarded by its own monitor. It holds events until a flush takes them.
     */
    private final List<JSONObject> queue = new ArrayList<>();

    private Listener() {
    }

    public static synchronized Listener getInstance() {
        if (instance == null) {
            instance = new Listener();
        }
        return instance;
    }

    @Override
    public void testStarted(TestData data) {
        // The test is recorded before its event is queued, so code running later on this thread
        // can find it.
        CurrentTestMap.setCurrentTestData(data);
        addEvent(data.getEventType(), "test_run", data.toJSON());
    }

    @Override
    public void testFinished(TestData data) {
        CurrentTestMap.removeCurrentTestData(data);
        addEvent(data.getEventType(), "test_run", data.toJSON());
    }

    @Override
    public void hookFinished(TestData data) {
        addEvent("HookRunFinished", "hook_run", data.toJSON());
    }

    public void logCreated(JSONObject log) {
        addEvent("LogCreated", "logs", Collections.singletonList(log));
    }

    private void addEvent(String eventType, String key, Object payload) {
        // Events that TestHub does not process never enter the queue.
        if (!TestHubUtils.shouldProcessEventForTesthub(eventType)) {
            return;
        }
        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        event.put(key, payload);
        boolean full;
        synchronized (queue) {
            queue.add(event);
            // Size is checked inside the lock but the post happens outside it. Two threads may
            // both see a full queue, and the second then finds it emptied or smaller.
            full = queue.size() >= BATCH_SIZE;
        }
        if (full) {
            flush();
        }
    }

    // Posts the queued events (outside the queue's lock: a test thread may be printing meanwhile).
    public void flush() {
        // Without both the build id and the token, events stay queued and go out with a later
        // flush once Config has both.
        if (!Config.getInstance().isBuildAndAuthPresent()) {
            return;
        }
        JSONArray batch = new JSONArray();
        synchronized (queue) {
            // Copying and clearing under one lock puts each event into exactly one batch.
            batch.addAll(queue);
            queue.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        // The events of a failed post are logged and not requeued. A non-success status is only
        // logged.
        try (Response response = RequestUtils.makeRequest(RequestUtils.client, "POST", null, Constants.COLLECTOR_URL, "api/v1/batch",
                batch, Config.getInstance().getAuthToken(), null)) {
            logger.debug("flush: sent {} events, status {}", batch.size(), response.code());
        } catch (Exception e) {
            logger.debug("flush: failed to send {} events: {}", batch.size(), UtilityMethods.getStackTraceAsString(e));
        }
    }
}
